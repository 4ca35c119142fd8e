/*
 * Fills an SMS template by replacing %name% placeholders with values given through chained
 * setters. It can also shorten the SSID so the message fits in one SMS. Each setter stores its
 * value in a map keyed by the placeholder text, and format substitutes every entry. When SSID
 * truncation is on and the template contains %ssid%, the SSID is held back until the rest of the
 * message is measured. The language picks the date format, 12-hour for English and 24-hour
 * otherwise, and the length of one SMS, 160 for English and 70 otherwise.
 */
package org.cyberix.portal.object;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.database.dao.MessagesDao;
import org.jetbrains.annotations.NotNull;

public class MessageTemplate {

	private static final DateTimeFormatter DATE_TIME_24H_FORMATTER = DateTimeFormatter.ofPattern("dd.MM,HH:mm");
	/**
	 * The English pattern gives text such as "05,Mar,02:30PM". The month name and AM/PM use
	 * English, whatever the default locale is.
	 */
	private static final DateTimeFormatter DATE_TIME_12H_FORMATTER = DateTimeFormatter.ofPattern("dd,MMM,hh:mma", Locale.ENGLISH);

	public static final int SMS_LENGTH_DEFAULT = 70;
	public static final int SMS_LENGTH_EN = 160;

	/**
	 * Each placeholder is its name wrapped in percent signs, for example "%phone%".
	 */
	private static final String PHONE_PLACEHOLDER = placeholder("phone");
	private static final String PASSWORD_PLACEHOLDER = placeholder("password");
	private static final String LAST_DATE_PLACEHOLDER = placeholder("lastdate");
	private static final String AUTH_URL_PLACEHOLDER = placeholder("auth-url");
	private static final String SSID_PLACEHOLDER = placeholder("ssid");

	/**
	 * Keys are placeholder strings. Calling a setter again overwrites the earlier value.
	 */
	private final Map<String, String> placeholders = new HashMap<>(6, 1.0f);
	private final String messageTemplate;
	private final DateTimeFormatter dateFormatter;
	private final int oneMessageLength;
	private boolean truncateSsid = false;

	public MessageTemplate(String messageTemplate, PortalLanguage language) {
		this.messageTemplate = Objects.requireNonNull(messageTemplate);

		if (language.equals(PortalLanguage.ENGLISH)) {
			this.dateFormatter = DATE_TIME_12H_FORMATTER;
		} else {
			this.dateFormatter = DATE_TIME_24H_FORMATTER;
		}

		this.oneMessageLength = getOneMessageLength(language);
	}

	/**
	 * Checks the raw template text, so it needs no instance.
	 */
	public static boolean containsPassword(String messageTemplate) {
		return messageTemplate.contains(PASSWORD_PLACEHOLDER);
	}

	/**
	 * Falls back to the given default when the portal's stored SMS template for the language is
	 * null or empty, then looks for %auth-url%.
	 */
	public static boolean containsAuthUrl(Portal portal, MessagesDao messagesDao, PortalLanguage lang, String smsTemplateDefault) {
		return StringUtils.defaultIfEmpty(messagesDao.getMessage(portal.getId(), lang, MessageName.SMS_TEMPLATE), smsTemplateDefault).contains(AUTH_URL_PLACEHOLDER);
	}

	public MessageTemplate setPhone(String phone) {
		placeholders.put(PHONE_PLACEHOLDER, Objects.requireNonNull(phone));
		return this;
	}

	public MessageTemplate setPassword(String password) {
		placeholders.put(PASSWORD_PLACEHOLDER, Objects.requireNonNull(password));
		return this;
	}

	public MessageTemplate setLastDate(ZonedDateTime lastDate) {
		placeholders.put(LAST_DATE_PLACEHOLDER, dateFormatter.format(Objects.requireNonNull(lastDate)));
		return this;
	}

	public MessageTemplate setAuthUrl(String authUrl) {
		placeholders.put(AUTH_URL_PLACEHOLDER, Objects.requireNonNull(authUrl));
		return this;
	}

	/**
	 * The truncate flag takes effect on the next format call.
	 */
	public MessageTemplate setSsid(String ssid, boolean truncate) {
		placeholders.put(SSID_PLACEHOLDER, Objects.requireNonNull(ssid));
		this.truncateSsid = truncate;
		return this;
	}

	/**
	 * Если используется параметр {@link #truncateSsid} SSID обрезается до длины, которая
	 * не выходит за пределы одной СМС (1 часть).
	 */
	@NotNull
	public String format() {
		if (!messageTemplate.contains(SSID_PLACEHOLDER)) {
			return substitute(placeholders);
		}

		if (!truncateSsid) {
			return substitute(placeholders);
		}

		// Removing the SSID leaves %ssid% as literal text in the message, so the other values can
		// be measured. The removal is permanent for this instance, so a later format call sees no
		// SSID.
		String ssid = placeholders.remove(SSID_PLACEHOLDER);
		String message = substitute(placeholders);
		// If no SSID was set, the message is returned with %ssid% still in it.
		if (ssid == null) {
			return message;
		}

		// место, остающееся для SSID в одной СМС после подстановки остальных значений
		int maxSsidLength = oneMessageLength - (message.length() - SSID_PLACEHOLDER.length());

		// The floor of 1 keeps the width positive, since StringUtils.truncate rejects a negative
		// width. When the other values already fill the SMS, the SSID keeps its first character
		// and the message runs past one SMS.
		if (maxSsidLength < 1)
		{
			maxSsidLength = 1;
		}

		ssid = StringUtils.truncate(ssid, maxSsidLength);
		return message.replace(SSID_PLACEHOLDER, ssid);
	}

	/**
	 * Applies the replacements one after another in HashMap iteration order. The parameter shadows
	 * the field, so format can pass the map after removing the SSID from it.
	 */
	private String substitute(Map<String, String> placeholders) {
		String message = this.messageTemplate;
		for (Map.Entry<String, String> entry : placeholders.entrySet()) {
			message = message.replace(entry.getKey(), entry.getValue());
		}
		return message;
	}

	private static String placeholder(String name) {
		return StringUtils.wrap(name, "%");
	}

	public static int getOneMessageLength(PortalLanguage language) {
		if (language.equals(PortalLanguage.ENGLISH)) {
			return SMS_LENGTH_EN;
		} else {
			return SMS_LENGTH_DEFAULT;
		}
	}

}
