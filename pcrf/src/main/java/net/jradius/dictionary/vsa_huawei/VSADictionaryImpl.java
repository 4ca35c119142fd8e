/*
 * Registers the Huawei vendor-specific attribute classes with JRadius under two keys:
 * loadAttributes fills the caller's map from vendor type number to attribute class, and
 * loadAttributesNames fills the caller's map from attribute name to the same class. Both methods
 * list the same 49 classes in the same order, so a number lookup and a name lookup for one
 * attribute end at one class. Adding, removing or renumbering an attribute therefore means
 * changing both methods together, or the two maps drift apart. Neither method clears or reads the
 * map it is given; it only adds entries.
 */
package net.jradius.dictionary.vsa_huawei;

import java.util.Map;

import net.jradius.packet.attribute.VSADictionary;

/**
 * The Huawei vendor dictionary, holding no state: each call writes the same fixed entries into
 * whatever map it receives.
 */
public class VSADictionaryImpl implements VSADictionary
{
    /**
     * Returns the fixed vendor name "Huawei" on every call.
     */
    @Override
    public String getVendorName()
    {
        return "Huawei";
    }

    /**
     * Keys are boxed Long type numbers, so a later lookup with any Long of equal value, such as
     * Long.valueOf(1L), finds the class. Map.put replaces an entry already held under the same
     * number, so a number placed here by another dictionary is overwritten.
     */
    @Override
    public void loadAttributes(Map<Long, Class<?>> dictionary) 
    {
		// Types 1 to 6 are the input and output peak rate, committed rate and committed burst size
		// classes; after them the numbering jumps to 15.
		dictionary.put(new Long(1L), net.jradius.dictionary.vsa_huawei.Attr_HWInputPeakInformationRate.class);
		dictionary.put(new Long(2L), net.jradius.dictionary.vsa_huawei.Attr_HWInputCommittedInformationRate.class);
		dictionary.put(new Long(3L), net.jradius.dictionary.vsa_huawei.Attr_HWInputCommittedBurstSize.class);
		dictionary.put(new Long(4L), net.jradius.dictionary.vsa_huawei.Attr_HWOutputPeakInformationRate.class);
		dictionary.put(new Long(5L), net.jradius.dictionary.vsa_huawei.Attr_HWOutputCommittedInformationRate.class);
		dictionary.put(new Long(6L), net.jradius.dictionary.vsa_huawei.Attr_HWOutputCommittedBurstSize.class);
		// The type numbers are not contiguous: 7 to 14, 16 to 25 and many others get no entry, so
		// lookups for those numbers find nothing in this map.
		dictionary.put(new Long(15L), net.jradius.dictionary.vsa_huawei.Attr_HWRemanentVolume.class);
		dictionary.put(new Long(26L), net.jradius.dictionary.vsa_huawei.Attr_HWConnectID.class);
		dictionary.put(new Long(28L), net.jradius.dictionary.vsa_huawei.Attr_HWFTPDirectory.class);
		dictionary.put(new Long(29L), net.jradius.dictionary.vsa_huawei.Attr_HWExecPrivilege.class);
		// Types 59 to 62 form one contiguous run: startup time stamp, host address, then up and
		// down priority.
		dictionary.put(new Long(59L), net.jradius.dictionary.vsa_huawei.Attr_HWNASStartupTimeStamp.class);
		dictionary.put(new Long(60L), net.jradius.dictionary.vsa_huawei.Attr_HWIPHostAddress.class);
		dictionary.put(new Long(61L), net.jradius.dictionary.vsa_huawei.Attr_HWUpPriority.class);
		dictionary.put(new Long(62L), net.jradius.dictionary.vsa_huawei.Attr_HWDownPriority.class);
		// The peak burst sizes sit at 77 and 78, apart from the other rate classes at 1 to 6.
		dictionary.put(new Long(77L), net.jradius.dictionary.vsa_huawei.Attr_HWInputPeakBurstSize.class);
		dictionary.put(new Long(78L), net.jradius.dictionary.vsa_huawei.Attr_HWOutputPeakBurstSize.class);
		dictionary.put(new Long(82L), net.jradius.dictionary.vsa_huawei.Attr_HWDataFilter.class);
		// From here the numbers pass 127 and still fit the one-octet vendor type of the standard
		// vendor-specific attribute layout.
		dictionary.put(new Long(138L), net.jradius.dictionary.vsa_huawei.Attr_HWDomainName.class);
		dictionary.put(new Long(141L), net.jradius.dictionary.vsa_huawei.Attr_HWAPInformation.class);
		dictionary.put(new Long(142L), net.jradius.dictionary.vsa_huawei.Attr_HWUserInformation.class);
		dictionary.put(new Long(146L), net.jradius.dictionary.vsa_huawei.Attr_HWUserPolicy.class);
		dictionary.put(new Long(153L), net.jradius.dictionary.vsa_huawei.Attr_HWAccessType.class);
		dictionary.put(new Long(155L), net.jradius.dictionary.vsa_huawei.Attr_HWURLFlag.class);
		dictionary.put(new Long(156L), net.jradius.dictionary.vsa_huawei.Attr_HWPortalURL.class);
		dictionary.put(new Long(157L), net.jradius.dictionary.vsa_huawei.Attr_HWTerminalType.class);
		dictionary.put(new Long(158L), net.jradius.dictionary.vsa_huawei.Attr_HWDHCPOption.class);
		dictionary.put(new Long(159L), net.jradius.dictionary.vsa_huawei.Attr_HWHTTPUA.class);
		// Types 166 to 171 are one contiguous run of IPv6 accounting counters: octets, packets and
		// gigawords, each as an input and output pair.
		dictionary.put(new Long(166L), net.jradius.dictionary.vsa_huawei.Attr_HWAcctipv6InputOctets.class);
		dictionary.put(new Long(167L), net.jradius.dictionary.vsa_huawei.Attr_HWAcctipv6OutputOctets.class);
		dictionary.put(new Long(168L), net.jradius.dictionary.vsa_huawei.Attr_HWAcctipv6InputPackets.class);
		dictionary.put(new Long(169L), net.jradius.dictionary.vsa_huawei.Attr_HWAcctipv6OutputPackets.class);
		dictionary.put(new Long(170L), net.jradius.dictionary.vsa_huawei.Attr_HWAcctipv6InputGigawords.class);
		dictionary.put(new Long(171L), net.jradius.dictionary.vsa_huawei.Attr_HWAcctipv6OutputGigawords.class);
		// Two redirect ACL classes: IPv4 at 173 and IPv6 at 178.
		dictionary.put(new Long(173L), net.jradius.dictionary.vsa_huawei.Attr_HWRedirectACL.class);
		dictionary.put(new Long(178L), net.jradius.dictionary.vsa_huawei.Attr_HWIPv6RedirectACL.class);
		dictionary.put(new Long(188L), net.jradius.dictionary.vsa_huawei.Attr_HWAVPair.class);
		dictionary.put(new Long(201L), net.jradius.dictionary.vsa_huawei.Attr_HWUserExtendInfo.class);
		dictionary.put(new Long(202L), net.jradius.dictionary.vsa_huawei.Attr_HWMUDURL.class);
		dictionary.put(new Long(203L), net.jradius.dictionary.vsa_huawei.Attr_HWVIPLevelID.class);
		dictionary.put(new Long(205L), net.jradius.dictionary.vsa_huawei.Attr_HWEPIVInfo.class);
		dictionary.put(new Long(206L), net.jradius.dictionary.vsa_huawei.Attr_HWDPSKInfo.class);
		dictionary.put(new Long(207L), net.jradius.dictionary.vsa_huawei.Attr_HWTAGInfo.class);
		// Types 237, 238 and 244 keep the same value-keyed entry as every other number.
		dictionary.put(new Long(237L), net.jradius.dictionary.vsa_huawei.Attr_HWWebAuthenInfo.class);
		dictionary.put(new Long(238L), net.jradius.dictionary.vsa_huawei.Attr_HWExtSpecific.class);
		dictionary.put(new Long(244L), net.jradius.dictionary.vsa_huawei.Attr_HWReachableDetect.class);
		dictionary.put(new Long(251L), net.jradius.dictionary.vsa_huawei.Attr_HWIPv6FilterID.class);
		dictionary.put(new Long(253L), net.jradius.dictionary.vsa_huawei.Attr_HWFramedIPv6Address.class);
		dictionary.put(new Long(254L), net.jradius.dictionary.vsa_huawei.Attr_HWVersion.class);
		// 255 is the largest value a one-octet vendor type can hold, so no Huawei class here has a
		// higher number.
		dictionary.put(new Long(255L), net.jradius.dictionary.vsa_huawei.Attr_HWProductID.class);
    }

    /**
     * Keys are the hyphenated dictionary spellings with the HW- prefix. A String key matches only
     * under String.equals, so a lookup must use this exact spelling and case, with no folding of
     * case or punctuation.
     */
    @Override
    public void loadAttributesNames(Map<String, Class<?>> dictionary)
    {
		// Example: the name "HW-Input-Peak-Information-Rate" and type 1 in loadAttributes both
		// lead to Attr_HWInputPeakInformationRate.
		dictionary.put("HW-Input-Peak-Information-Rate", net.jradius.dictionary.vsa_huawei.Attr_HWInputPeakInformationRate.class);
		dictionary.put("HW-Input-Committed-Information-Rate", net.jradius.dictionary.vsa_huawei.Attr_HWInputCommittedInformationRate.class);
		dictionary.put("HW-Input-Committed-Burst-Size", net.jradius.dictionary.vsa_huawei.Attr_HWInputCommittedBurstSize.class);
		dictionary.put("HW-Output-Peak-Information-Rate", net.jradius.dictionary.vsa_huawei.Attr_HWOutputPeakInformationRate.class);
		dictionary.put("HW-Output-Committed-Information-Rate", net.jradius.dictionary.vsa_huawei.Attr_HWOutputCommittedInformationRate.class);
		dictionary.put("HW-Output-Committed-Burst-Size", net.jradius.dictionary.vsa_huawei.Attr_HWOutputCommittedBurstSize.class);
		dictionary.put("HW-Remanent-Volume", net.jradius.dictionary.vsa_huawei.Attr_HWRemanentVolume.class);
		dictionary.put("HW-Connect-ID", net.jradius.dictionary.vsa_huawei.Attr_HWConnectID.class);
		dictionary.put("HW-FTP-Directory", net.jradius.dictionary.vsa_huawei.Attr_HWFTPDirectory.class);
		dictionary.put("HW-Exec-Privilege", net.jradius.dictionary.vsa_huawei.Attr_HWExecPrivilege.class);
		// The name keeps the two words "Time-Stamp" while the class name joins them, so the
		// spelling in the key cannot be taken from the class name alone.
		dictionary.put("HW-NAS-Startup-Time-Stamp", net.jradius.dictionary.vsa_huawei.Attr_HWNASStartupTimeStamp.class);
		dictionary.put("HW-IP-Host-Address", net.jradius.dictionary.vsa_huawei.Attr_HWIPHostAddress.class);
		dictionary.put("HW-Up-Priority", net.jradius.dictionary.vsa_huawei.Attr_HWUpPriority.class);
		dictionary.put("HW-Down-Priority", net.jradius.dictionary.vsa_huawei.Attr_HWDownPriority.class);
		dictionary.put("HW-Input-Peak-Burst-Size", net.jradius.dictionary.vsa_huawei.Attr_HWInputPeakBurstSize.class);
		dictionary.put("HW-Output-Peak-Burst-Size", net.jradius.dictionary.vsa_huawei.Attr_HWOutputPeakBurstSize.class);
		dictionary.put("HW-Data-Filter", net.jradius.dictionary.vsa_huawei.Attr_HWDataFilter.class);
		dictionary.put("HW-Domain-Name", net.jradius.dictionary.vsa_huawei.Attr_HWDomainName.class);
		dictionary.put("HW-AP-Information", net.jradius.dictionary.vsa_huawei.Attr_HWAPInformation.class);
		dictionary.put("HW-User-Information", net.jradius.dictionary.vsa_huawei.Attr_HWUserInformation.class);
		dictionary.put("HW-User-Policy", net.jradius.dictionary.vsa_huawei.Attr_HWUserPolicy.class);
		dictionary.put("HW-Access-Type", net.jradius.dictionary.vsa_huawei.Attr_HWAccessType.class);
		dictionary.put("HW-URL-Flag", net.jradius.dictionary.vsa_huawei.Attr_HWURLFlag.class);
		dictionary.put("HW-Portal-URL", net.jradius.dictionary.vsa_huawei.Attr_HWPortalURL.class);
		dictionary.put("HW-Terminal-Type", net.jradius.dictionary.vsa_huawei.Attr_HWTerminalType.class);
		dictionary.put("HW-DHCP-Option", net.jradius.dictionary.vsa_huawei.Attr_HWDHCPOption.class);
		dictionary.put("HW-HTTP-UA", net.jradius.dictionary.vsa_huawei.Attr_HWHTTPUA.class);
		// "ipv6" is lower case in these six names and in their class names, while the redirect
		// ACL, filter and address names use "IPv6"; a lookup spelled "HW-Acct-IPv6-Input-Octets"
		// finds no entry.
		dictionary.put("HW-Acct-ipv6-Input-Octets", net.jradius.dictionary.vsa_huawei.Attr_HWAcctipv6InputOctets.class);
		dictionary.put("HW-Acct-ipv6-Output-Octets", net.jradius.dictionary.vsa_huawei.Attr_HWAcctipv6OutputOctets.class);
		dictionary.put("HW-Acct-ipv6-Input-Packets", net.jradius.dictionary.vsa_huawei.Attr_HWAcctipv6InputPackets.class);
		dictionary.put("HW-Acct-ipv6-Output-Packets", net.jradius.dictionary.vsa_huawei.Attr_HWAcctipv6OutputPackets.class);
		dictionary.put("HW-Acct-ipv6-Input-Gigawords", net.jradius.dictionary.vsa_huawei.Attr_HWAcctipv6InputGigawords.class);
		dictionary.put("HW-Acct-ipv6-Output-Gigawords", net.jradius.dictionary.vsa_huawei.Attr_HWAcctipv6OutputGigawords.class);
		dictionary.put("HW-Redirect-ACL", net.jradius.dictionary.vsa_huawei.Attr_HWRedirectACL.class);
		dictionary.put("HW-IPv6-Redirect-ACL", net.jradius.dictionary.vsa_huawei.Attr_HWIPv6RedirectACL.class);
		// "HW-AVPair" has no hyphen between AV and Pair, unlike most other names here, and matches
		// only in this form.
		dictionary.put("HW-AVPair", net.jradius.dictionary.vsa_huawei.Attr_HWAVPair.class);
		dictionary.put("HW-User-Extend-Info", net.jradius.dictionary.vsa_huawei.Attr_HWUserExtendInfo.class);
		dictionary.put("HW-MUD-URL", net.jradius.dictionary.vsa_huawei.Attr_HWMUDURL.class);
		dictionary.put("HW-VIP-Level-ID", net.jradius.dictionary.vsa_huawei.Attr_HWVIPLevelID.class);
		dictionary.put("HW-EPIV-Info", net.jradius.dictionary.vsa_huawei.Attr_HWEPIVInfo.class);
		dictionary.put("HW-DPSK-Info", net.jradius.dictionary.vsa_huawei.Attr_HWDPSKInfo.class);
		dictionary.put("HW-TAG-Info", net.jradius.dictionary.vsa_huawei.Attr_HWTAGInfo.class);
		dictionary.put("HW-Web-Authen-Info", net.jradius.dictionary.vsa_huawei.Attr_HWWebAuthenInfo.class);
		dictionary.put("HW-Ext-Specific", net.jradius.dictionary.vsa_huawei.Attr_HWExtSpecific.class);
		dictionary.put("HW-Reachable-Detect", net.jradius.dictionary.vsa_huawei.Attr_HWReachableDetect.class);
		dictionary.put("HW-IPv6-Filter-ID", net.jradius.dictionary.vsa_huawei.Attr_HWIPv6FilterID.class);
		dictionary.put("HW-Framed-IPv6-Address", net.jradius.dictionary.vsa_huawei.Attr_HWFramedIPv6Address.class);
		dictionary.put("HW-Version", net.jradius.dictionary.vsa_huawei.Attr_HWVersion.class);
		// The last name pairs with type 255, closing the same class list in the same order as
		// loadAttributes.
		dictionary.put("HW-Product-ID", net.jradius.dictionary.vsa_huawei.Attr_HWProductID.class);
    }
}
