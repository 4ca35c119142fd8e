/*
 * Fills SMS templates with fixed values and a 200-character SSID, and checks that the SSID is cut
 * so the whole text fills exactly one SMS. The expected text is the filled template with an empty
 * SSID, with the first (limit minus that length) SSID characters put back in.
 */
package org.cyberix.portal.object;

import static org.junit.Assert.assertEquals;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.core.PortalLanguage;
import org.junit.Test;

public class MessageTemplateTest {

	/**
	 * At 200 characters, the SSID is longer than either limit, so it is always cut.
	 */
	private static final String SSID = StringUtils.repeat('x', 200);

	private static String fill(String template, PortalLanguage language) {
		return new MessageTemplate(template, language)
				.setPhone("79001234567")
				.setPassword("1234")
				.setLastDate(ZonedDateTime.of(2024, 3, 5, 14, 30, 0, 0, ZoneOffset.UTC))
				.setAuthUrl("http://a.b")
				.setSsid(SSID, true)
				.format();
	}

	@Test
	public void fillsEnglishTemplateWithinOneSms() {
		String sms = fill("Login %phone% password %password% till %lastdate% on %ssid% at %auth-url%", PortalLanguage.ENGLISH);
		// This text is 69 characters long, so 160 - 69 = 91 SSID characters fit. English dates
		// come out as "05,Mar,02:30PM".
		String fixed = "Login 79001234567 password 1234 till 05,Mar,02:30PM on  at http://a.b";
		assertEquals(MessageTemplate.SMS_LENGTH_EN, sms.length());
		assertEquals(fixed.replace("on  at", "on " + SSID.substring(0, 160 - fixed.length()) + " at"), sms);
	}

	@Test
	public void fillsRussianTemplateWithinOneSms() {
		String sms = fill("Пароль %password% до %lastdate%, сеть %ssid%, вход %auth-url%", PortalLanguage.RUSSIAN);
		// This text is 50 characters long, so 70 - 50 = 20 SSID characters fit. Russian dates use
		// a 24-hour "05.03,14:30".
		String fixed = "Пароль 1234 до 05.03,14:30, сеть , вход http://a.b";
		assertEquals(MessageTemplate.SMS_LENGTH_DEFAULT, sms.length());
		assertEquals(fixed.replace("сеть ,", "сеть " + SSID.substring(0, 70 - fixed.length()) + ","), sms);
	}
}
