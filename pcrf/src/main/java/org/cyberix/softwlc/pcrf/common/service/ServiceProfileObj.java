package org.cyberix.softwlc.pcrf.common.service;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.jradius.exception.UnknownAttributeException;
import net.jradius.packet.attribute.AttributeFactory;
import net.jradius.packet.attribute.RadiusAttribute;

import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * Abstraction over ServiceProfile model.
 */
public class ServiceProfileObj {
  // matches a sequence of digits
  private static final Pattern DIGIT_REGEX = Pattern.compile("\\d+");

  // service profile name
  private String name;
  // service profile domain
  private String domain;
  // quotas, -1 when not set
  private long quotaVolume = -1;
  /**
   * quotaCronReset stays null until a Cisco-AVPair value with its prefix is appended.
   */
  private long quotaTime = -1;
  private String quotaCronReset;
  // radius attributes of the service profile
  private final List<RadiusAttribute> radAttrs = new ArrayList<>();

  /**
   * Constructs ServiceProfile
   *
   * @param name   service profile name
   * @param domain service profile domain
   */
  public ServiceProfileObj(String name, String domain) {
    this.name = name;
    this.domain = domain;
  }

  public long getQuotaVolume() {
    return quotaVolume;
  }

  public void setQuotaVolume(long quotaVolume) {
    this.quotaVolume = quotaVolume;
  }

  public long getQuotaTime() {
    return quotaTime;
  }

  public void setQuotaTime(long quotaTime) {
    this.quotaTime = quotaTime;
  }

  public JsonObject toJson() {
    // Unset quotas are written as -1 rather than left out, and an unset cron reset is written as
    // null.
    JsonObject service =
        new JsonObject().put(JsonMsgLabel.service_name.name(), name)
            .put(JsonMsgLabel.service_domain.name(), domain)
            .put(CiscoAvPairPrefix.quotaVolume.getPrefix(), quotaVolume)
            .put(CiscoAvPairPrefix.quotaTime.getPrefix(), quotaTime)
            .put(CiscoAvPairPrefix.quotaCronReset.getPrefix(), quotaCronReset);

    // Each attribute becomes [name, operator, value]; a null value is written as the string "null"
    // by Objects.toString.
    List<JsonArray> attrs =
        radAttrs.stream().map(ra -> new JsonArray().add(ra.getAttributeName())
            .add(RadiusAttribute.Operator.operatorToString(ra.getAttributeOp()))
            .add(Objects.toString(ra.getValue())))
            .collect(Collectors.toList());
    service.put("Attributes", attrs);
    return service;
  }

  /**
   * Adds radius attribute to the {@code radAttrs} list if it is not null.
   *
   * @param radAttr radius attribute of profile
   */
  public void addRadiusAttr(RadiusAttribute radAttr) {
    if (radAttr != null) {
      radAttrs.add(radAttr);
    }
  }

  /**
   * Returns radius attribute list of profile.
   *
   * @return radius attribute list of profile.
   */
  public List<RadiusAttribute> getRadAttrs() {
    // The live list is returned, so changes by the caller change this profile.
    return radAttrs;
  }

  /* Getters */
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  /**
   * Appends attribute to {@code ServiceProfile}. Used for build
   * {@code ServiceProfile} from {@code ResultSet} while loading {@code
   * ServiceProfile} into heap from database.
   *
   * @param logger service logger
   * @param name   attribute name
   * @param op     attribute operator
   * @param value  attribute value
   */
  public void appendAttr(Logger logger, String name, String op, String value) {
    // Cisco-AVPair quota values are recognized by the prefix of {@code value}.
    // Parsed quota time and volume are stored directly; everything else is
    // passed on to JRadius below.
    if (name != null && name.equals("Cisco-AVPair")) {

      // value must not be null when name is Cisco-AVPair, or startsWith throws before any parsing.
      if (value.startsWith(CiscoAvPairPrefix.quotaTime.getPrefix())) {
        // Only the first run of digits anywhere in the value is used; a minus sign is ignored, so
        // "-5" gives 5.
        Matcher matcher = DIGIT_REGEX.matcher(value);
        if (matcher.find()) {
          try {
            setQuotaTime(Long.parseLong(matcher.group()));
            // A parsed quota is kept only as a field and never added as an attribute. With no
            // digits or a failed parse, control falls through to the attribute path below.
            return;
          } catch (NumberFormatException ne) {
            logger.error("Error wile parse value from {}: {}", value, ne);
          }
        }
      } else if (value.startsWith(CiscoAvPairPrefix.quotaVolume.getPrefix())) {
        Matcher matcher = DIGIT_REGEX.matcher(value);
        if (matcher.find()) {
          try {
            setQuotaVolume(Long.parseLong(matcher.group()));
            return;
          } catch (NumberFormatException ne) {
            logger.error("Error wile parse value from {}: {}", value, ne);
          }
        }
      } else if (value
          .startsWith(CiscoAvPairPrefix.quotaCronReset.getPrefix())) {
        // This branch does not return, so the cron reset value is also handed to AttributeFactory
        // below.
        setQuotaCronReset(
            value.substring(CiscoAvPairPrefix.quotaCronReset.getPrefix().length()));
      }
    }

    try {
      final RadiusAttribute ra = AttributeFactory.newAttribute(name, value, op);

      // do not process vendor-specific attributes
      if (ra.getType() < 3000) {
        addRadiusAttr(ra);
      }
    } catch (UnknownAttributeException una) {
      // Only UnknownAttributeException is caught; any other failure from AttributeFactory goes to
      // the caller.
      logger.error("Can't build RadiusAttribute for {}{}{}", una, name, op,
                   value);
    }
  }

  /* Getters */
  public String getQuotaCronReset() {
    return quotaCronReset;
  }

  public void setQuotaCronReset(String quotaCronReset) {
    this.quotaCronReset = quotaCronReset;
  }
}
