package org.cyberix.radius.nbi.object.response.xsd;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
    /** Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: org.cyberix.radius.nbi.object.response.xsd */
    public ObjectFactory(){
    }

    /** Create an instance of {@link NbiParameterArray   } */
    public NbiParameterArray createNbiParameterArray() {
        // Every factory method returns a fresh instance with no shared state and nothing cached,
        // so the caller owns it outright. Its fields hold only what the class's own constructor
        // sets. Pairs such as NbiParameterArray and NbiParameter are registered separately, so
        // renaming or removing either one means updating its own method.
        return new NbiParameterArray() ;
    }

    /** Create an instance of {@link NbiResponse   } */
    public NbiResponse createNbiResponse() {
        return new NbiResponse() ;
    }

    /** Create an instance of {@link NbiCodePortalListResponse   } */
    public NbiCodePortalListResponse createNbiCodePortalListResponse() {
        // Each wrapped response type has its own factory method, separate from the payload type it
        // carries. Registering only the payload class does not register the wrapper.
        return new NbiCodePortalListResponse() ;
    }

    /** Create an instance of {@link NbiCodeEntryDescrResponse   } */
    public NbiCodeEntryDescrResponse createNbiCodeEntryDescrResponse() {
        return new NbiCodeEntryDescrResponse() ;
    }

    /** Create an instance of {@link NbiCodeMessageResponse   } */
    public NbiCodeMessageResponse createNbiCodeMessageResponse() {
        return new NbiCodeMessageResponse() ;
    }

    /** Create an instance of {@link NbiCodeClientInfo   } */
    public NbiCodeClientInfo createNbiCodeClientInfo() {
        return new NbiCodeClientInfo() ;
    }

    /** Create an instance of {@link NbiCodeClientStatistics   } */
    public NbiCodeClientStatistics createNbiCodeClientStatistics() {
        return new NbiCodeClientStatistics() ;
    }

    /** Create an instance of {@link NbiAttr   } */
    public NbiAttr createNbiAttr() {
        return new NbiAttr() ;
    }

    /** Create an instance of {@link NbiCodeRadiusUserItemSingleResponse   } */
    public NbiCodeRadiusUserItemSingleResponse createNbiCodeRadiusUserItemSingleResponse() {
        return new NbiCodeRadiusUserItemSingleResponse() ;
    }

    /** Create an instance of {@link NbiNameDomainArray   } */
    public NbiNameDomainArray createNbiNameDomainArray() {
        return new NbiNameDomainArray() ;
    }

    /** Create an instance of {@link NbiCodeRadiusUserItemResponse   } */
    public NbiCodeRadiusUserItemResponse createNbiCodeRadiusUserItemResponse() {
        return new NbiCodeRadiusUserItemResponse() ;
    }

    /** Create an instance of {@link NbiCodeLightRadiusUserResponse   } */
    public NbiCodeLightRadiusUserResponse createNbiCodeLightRadiusUserResponse() {
        return new NbiCodeLightRadiusUserResponse() ;
    }

    /** Create an instance of {@link NbiTariffAttrListResponse   } */
    public NbiTariffAttrListResponse createNbiTariffAttrListResponse() {
        return new NbiTariffAttrListResponse() ;
    }

    /** Create an instance of {@link NbiCodeTariffResponse   } */
    public NbiCodeTariffResponse createNbiCodeTariffResponse() {
        return new NbiCodeTariffResponse() ;
    }

    /** Create an instance of {@link NbiCodeTariffHashReponse   } */
    public NbiCodeTariffHashReponse createNbiCodeTariffHashReponse() {
        // The method name follows the class name exactly as it is spelled, so a rename of the
        // class must be repeated here.
        return new NbiCodeTariffHashReponse() ;
    }

    /** Create an instance of {@link NbiCodeTariffIncludeBrasResponse   } */
    public NbiCodeTariffIncludeBrasResponse createNbiCodeTariffIncludeBrasResponse() {
        return new NbiCodeTariffIncludeBrasResponse() ;
    }

    /** Create an instance of {@link NbiCodeTariffWithPortalsResponse   } */
    public NbiCodeTariffWithPortalsResponse createNbiCodeTariffWithPortalsResponse() {
        return new NbiCodeTariffWithPortalsResponse() ;
    }

    /** Create an instance of {@link NbiCodeTariffExtendedResponse   } */
    public NbiCodeTariffExtendedResponse createNbiCodeTariffExtendedResponse() {
        return new NbiCodeTariffExtendedResponse() ;
    }

    /** Create an instance of {@link NbiCodeSingleTariffResponse   } */
    public NbiCodeSingleTariffResponse createNbiCodeSingleTariffResponse() {
        return new NbiCodeSingleTariffResponse() ;
    }

    /** Create an instance of {@link NbiCodeSingleTariffWithBrasResponse   } */
    public NbiCodeSingleTariffWithBrasResponse createNbiCodeSingleTariffWithBrasResponse() {
        return new NbiCodeSingleTariffWithBrasResponse() ;
    }

    /** Create an instance of {@link NbiCodeTariffWithBrasHashResponse   } */
    public NbiCodeTariffWithBrasHashResponse createNbiCodeTariffWithBrasHashResponse() {
        return new NbiCodeTariffWithBrasHashResponse() ;
    }

    /** Create an instance of {@link NbiCodeResponse   } */
    public NbiCodeResponse createNbiCodeResponse() {
        return new NbiCodeResponse() ;
    }

    /** Create an instance of {@link NbiNameDomain   } */
    public NbiNameDomain createNbiNameDomain() {
        return new NbiNameDomain() ;
    }

    /** Create an instance of {@link NbiCodeAcctResponse   } */
    public NbiCodeAcctResponse createNbiCodeAcctResponse() {
        return new NbiCodeAcctResponse() ;
    }

    /** Create an instance of {@link NbiCodeAcctSummaryResponse   } */
    public NbiCodeAcctSummaryResponse createNbiCodeAcctSummaryResponse() {
        return new NbiCodeAcctSummaryResponse() ;
    }

    /** Create an instance of {@link NbiParameter   } */
    public NbiParameter createNbiParameter() {
        return new NbiParameter() ;
    }

    /** Create an instance of {@link NbiCodeNasResponse   } */
    public NbiCodeNasResponse createNbiCodeNasResponse() {
        return new NbiCodeNasResponse() ;
    }

    /** Create an instance of {@link NbiCodeNameResponse   } */
    public NbiCodeNameResponse createNbiCodeNameResponse() {
        return new NbiCodeNameResponse() ;
    }

    /** Create an instance of {@link NbiCodeSsidResponse   } */
    public NbiCodeSsidResponse createNbiCodeSsidResponse() {
        return new NbiCodeSsidResponse() ;
    }

    /** Create an instance of {@link NbiCodeNameDomainResponse   } */
    public NbiCodeNameDomainResponse createNbiCodeNameDomainResponse() {
        return new NbiCodeNameDomainResponse() ;
    }

    /** Create an instance of {@link NbiSsidArrayResponse   } */
    public NbiSsidArrayResponse createNbiSsidArrayResponse() {
        return new NbiSsidArrayResponse() ;
    }

    /** Create an instance of {@link NbiNameDomainTotalResponse   } */
    public NbiNameDomainTotalResponse createNbiNameDomainTotalResponse() {
        return new NbiNameDomainTotalResponse() ;
    }

    /** Create an instance of {@link NbiCodeAsyncTasksResponse   } */
    public NbiCodeAsyncTasksResponse createNbiCodeAsyncTasksResponse() {
        return new NbiCodeAsyncTasksResponse() ;
    }

    /** Create an instance of {@link NbiTaskIdListResponse   } */
    public NbiTaskIdListResponse createNbiTaskIdListResponse() {
        return new NbiTaskIdListResponse() ;
    }

    /** Create an instance of {@link NbiCodeProfileResponse   } */
    public NbiCodeProfileResponse createNbiCodeProfileResponse() {
        return new NbiCodeProfileResponse() ;
    }

    /** Create an instance of {@link NbiCodeProfileLinkResponse   } */
    public NbiCodeProfileLinkResponse createNbiCodeProfileLinkResponse() {
        return new NbiCodeProfileLinkResponse() ;
    }

    /** Create an instance of {@link NbiCodeParameterListResponse   } */
    public NbiCodeParameterListResponse createNbiCodeParameterListResponse() {
        return new NbiCodeParameterListResponse() ;
    }

    /** Create an instance of {@link NbiCodeRadiusUserGItemResponse   } */
    public NbiCodeRadiusUserGItemResponse createNbiCodeRadiusUserGItemResponse() {
        return new NbiCodeRadiusUserGItemResponse() ;
    }

    /** Create an instance of {@link NbiCodeNameDescrResponse   } */
    public NbiCodeNameDescrResponse createNbiCodeNameDescrResponse() {
        return new NbiCodeNameDescrResponse() ;
    }

    /** Create an instance of {@link NbiDomainUsage   } */
    public NbiDomainUsage createNbiDomainUsage() {
        return new NbiDomainUsage() ;
    }

    /** Create an instance of {@link NbiEntryDescr   } */
    public NbiEntryDescr createNbiEntryDescr() {
        return new NbiEntryDescr() ;
    }

    /** Create an instance of {@link PortalTariffDto   } */
    public PortalTariffDto createPortalTariffDto() {
        // This type is registered here even though its name lacks the Nbi prefix. Moving it to
        // another package takes it out of a context built from this one.
        return new PortalTariffDto() ;
    }

    /** Create an instance of {@link NbiCodeAttrResponse   } */
    public NbiCodeAttrResponse createNbiCodeAttrResponse() {
        return new NbiCodeAttrResponse() ;
    }

    /** Create an instance of {@link NbiCodeRadiusTimeStatisticResponce   } */
    public NbiCodeRadiusTimeStatisticResponce createNbiCodeRadiusTimeStatisticResponce() {
        // The method name follows the class name exactly as it is spelled, so a rename of the
        // class must be repeated here.
        return new NbiCodeRadiusTimeStatisticResponce() ;
    }

    /** Create an instance of {@link NbiCodeApDomainStatisticsResponse   } */
    public NbiCodeApDomainStatisticsResponse createNbiCodeApDomainStatisticsResponse() {
        return new NbiCodeApDomainStatisticsResponse() ;
    }

    /** Create an instance of {@link NbiCodeNasStatisticsResponse   } */
    public NbiCodeNasStatisticsResponse createNbiCodeNasStatisticsResponse() {
        return new NbiCodeNasStatisticsResponse() ;
    }

    /** Create an instance of {@link NbiPCRFScriptArrayResponse   } */
    public NbiPCRFScriptArrayResponse createNbiPCRFScriptArrayResponse() {
        return new NbiPCRFScriptArrayResponse() ;
    }

    /** Create an instance of {@link NbiPCRFScriptArrayHashResponse   } */
    public NbiPCRFScriptArrayHashResponse createNbiPCRFScriptArrayHashResponse() {
        return new NbiPCRFScriptArrayHashResponse() ;
    }

    /** Create an instance of {@link NbiCodeBigIntegerResponse   } */
    public NbiCodeBigIntegerResponse createNbiCodeBigIntegerResponse() {
        return new NbiCodeBigIntegerResponse() ;
    }

    /** Create an instance of {@link NbiApSummary   } */
    public NbiApSummary createNbiApSummary() {
        return new NbiApSummary() ;
    }

    /** Create an instance of {@link NbiGuestStatistics   } */
    public NbiGuestStatistics createNbiGuestStatistics() {
        return new NbiGuestStatistics() ;
    }

    /** Create an instance of {@link NbiCodeRadiusUserWithMacsResponse   } */
    public NbiCodeRadiusUserWithMacsResponse createNbiCodeRadiusUserWithMacsResponse() {
        return new NbiCodeRadiusUserWithMacsResponse() ;
    }

    /** Create an instance of {@link NbiCodeRadiusUserMacExpiresInfo   } */
    public NbiCodeRadiusUserMacExpiresInfo createNbiCodeRadiusUserMacExpiresInfo() {
        // NbiCodeRadiusUserMacExpiresInfo and NbiRadiusUserMacExpiresInfo further down are two
        // distinct registered classes. Editing one factory method does not affect the other.
        return new NbiCodeRadiusUserMacExpiresInfo() ;
    }

    /** Create an instance of {@link NbiDomainFlatResponse   } */
    public NbiDomainFlatResponse createNbiDomainFlatResponse() {
        return new NbiDomainFlatResponse() ;
    }

    /** Create an instance of {@link NbiInitializationApListResponse   } */
    public NbiInitializationApListResponse createNbiInitializationApListResponse() {
        return new NbiInitializationApListResponse() ;
    }

    /** Create an instance of {@link NbiCodeServerInfoResponse   } */
    public NbiCodeServerInfoResponse createNbiCodeServerInfoResponse() {
        return new NbiCodeServerInfoResponse() ;
    }

    /** Create an instance of {@link NbiDisconnectSessionResponse   } */
    public NbiDisconnectSessionResponse createNbiDisconnectSessionResponse() {
        return new NbiDisconnectSessionResponse() ;
    }

    /** Create an instance of {@link NbiRadiusUserItemResponse   } */
    public NbiRadiusUserItemResponse createNbiRadiusUserItemResponse() {
        return new NbiRadiusUserItemResponse() ;
    }

    /** Create an instance of {@link AsyncProcessResponse   } */
    public AsyncProcessResponse createAsyncProcessResponse() {
        return new AsyncProcessResponse() ;
    }

    /** Create an instance of {@link NbiIntegerArrayResponse   } */
    public NbiIntegerArrayResponse createNbiIntegerArrayResponse() {
        return new NbiIntegerArrayResponse() ;
    }

    /** Create an instance of {@link NbiNameArray   } */
    public NbiNameArray createNbiNameArray() {
        return new NbiNameArray() ;
    }

    /** Create an instance of {@link NbiEntryDescrArray   } */
    public NbiEntryDescrArray createNbiEntryDescrArray() {
        return new NbiEntryDescrArray() ;
    }

    /** Create an instance of {@link NbiMessage   } */
    public NbiMessage createNbiMessage() {
        return new NbiMessage() ;
    }

    /** Create an instance of {@link NbiClientInfo   } */
    public NbiClientInfo createNbiClientInfo() {
        return new NbiClientInfo() ;
    }

    /** Create an instance of {@link NbiClientStatistics   } */
    public NbiClientStatistics createNbiClientStatistics() {
        return new NbiClientStatistics() ;
    }

    /** Create an instance of {@link NbiRadiusUserItem   } */
    public NbiRadiusUserItem createNbiRadiusUserItem() {
        return new NbiRadiusUserItem() ;
    }

    /** Create an instance of {@link NbiRadiusUserItemSingle   } */
    public NbiRadiusUserItemSingle createNbiRadiusUserItemSingle() {
        return new NbiRadiusUserItemSingle() ;
    }

    /** Create an instance of {@link NbiAttrArray   } */
    public NbiAttrArray createNbiAttrArray() {
        return new NbiAttrArray() ;
    }

    /** Create an instance of {@link NbiRadiusUserItemArray   } */
    public NbiRadiusUserItemArray createNbiRadiusUserItemArray() {
        return new NbiRadiusUserItemArray() ;
    }

    /** Create an instance of {@link NbiLightRadiusUserArray   } */
    public NbiLightRadiusUserArray createNbiLightRadiusUserArray() {
        return new NbiLightRadiusUserArray() ;
    }

    /** Create an instance of {@link NbiTariffAttrArray   } */
    public NbiTariffAttrArray createNbiTariffAttrArray() {
        return new NbiTariffAttrArray() ;
    }

    /** Create an instance of {@link NbiTariffArray   } */
    public NbiTariffArray createNbiTariffArray() {
        return new NbiTariffArray() ;
    }

    /** Create an instance of {@link NbiTariff   } */
    public NbiTariff createNbiTariff() {
        return new NbiTariff() ;
    }

    /** Create an instance of {@link NbiSingleTariff   } */
    public NbiSingleTariff createNbiSingleTariff() {
        return new NbiSingleTariff() ;
    }

    /** Create an instance of {@link NbiTariffIncludeBrasArray   } */
    public NbiTariffIncludeBrasArray createNbiTariffIncludeBrasArray() {
        return new NbiTariffIncludeBrasArray() ;
    }

    /** Create an instance of {@link NbiSingleTariffWithBrasAttrs   } */
    public NbiSingleTariffWithBrasAttrs createNbiSingleTariffWithBrasAttrs() {
        return new NbiSingleTariffWithBrasAttrs() ;
    }

    /** Create an instance of {@link NbiTariffArrayWithPortals   } */
    public NbiTariffArrayWithPortals createNbiTariffArrayWithPortals() {
        return new NbiTariffArrayWithPortals() ;
    }

    /** Create an instance of {@link NbiSingleTariffWithPortals   } */
    public NbiSingleTariffWithPortals createNbiSingleTariffWithPortals() {
        return new NbiSingleTariffWithPortals() ;
    }

    /** Create an instance of {@link NbiTariffArrayExtended   } */
    public NbiTariffArrayExtended createNbiTariffArrayExtended() {
        return new NbiTariffArrayExtended() ;
    }

    /** Create an instance of {@link NbiSingleTariffExtended   } */
    public NbiSingleTariffExtended createNbiSingleTariffExtended() {
        return new NbiSingleTariffExtended() ;
    }

    /** Create an instance of {@link NbiAcctArray   } */
    public NbiAcctArray createNbiAcctArray() {
        return new NbiAcctArray() ;
    }

    /** Create an instance of {@link NbiAcct   } */
    public NbiAcct createNbiAcct() {
        return new NbiAcct() ;
    }

    /** Create an instance of {@link NbiAcctArraySummary   } */
    public NbiAcctArraySummary createNbiAcctArraySummary() {
        return new NbiAcctArraySummary() ;
    }

    /** Create an instance of {@link NbiNasArray   } */
    public NbiNasArray createNbiNasArray() {
        return new NbiNasArray() ;
    }

    /** Create an instance of {@link NbiNas   } */
    public NbiNas createNbiNas() {
        return new NbiNas() ;
    }

    /** Create an instance of {@link NbiSsid   } */
    public NbiSsid createNbiSsid() {
        return new NbiSsid() ;
    }

    /** Create an instance of {@link NbiSsidArray   } */
    public NbiSsidArray createNbiSsidArray() {
        return new NbiSsidArray() ;
    }

    /** Create an instance of {@link NbiProfileArray   } */
    public NbiProfileArray createNbiProfileArray() {
        return new NbiProfileArray() ;
    }

    /** Create an instance of {@link NbiProfile   } */
    public NbiProfile createNbiProfile() {
        return new NbiProfile() ;
    }

    /** Create an instance of {@link NbiProfileLinkArray   } */
    public NbiProfileLinkArray createNbiProfileLinkArray() {
        return new NbiProfileLinkArray() ;
    }

    /** Create an instance of {@link NbiProfileLink   } */
    public NbiProfileLink createNbiProfileLink() {
        return new NbiProfileLink() ;
    }

    /** Create an instance of {@link NbiRadiusUserGItemArray   } */
    public NbiRadiusUserGItemArray createNbiRadiusUserGItemArray() {
        return new NbiRadiusUserGItemArray() ;
    }

    /** Create an instance of {@link NbiRadiusUserGItem   } */
    public NbiRadiusUserGItem createNbiRadiusUserGItem() {
        return new NbiRadiusUserGItem() ;
    }

    /** Create an instance of {@link NbiDomainArray   } */
    public NbiDomainArray createNbiDomainArray() {
        return new NbiDomainArray() ;
    }

    /** Create an instance of {@link NbiDomain   } */
    public NbiDomain createNbiDomain() {
        return new NbiDomain() ;
    }

    /** Create an instance of {@link NbiRadiusStatisticArray   } */
    public NbiRadiusStatisticArray createNbiRadiusStatisticArray() {
        return new NbiRadiusStatisticArray() ;
    }

    /** Create an instance of {@link NbiRadiusStatisticItemArray   } */
    public NbiRadiusStatisticItemArray createNbiRadiusStatisticItemArray() {
        return new NbiRadiusStatisticItemArray() ;
    }

    /** Create an instance of {@link NbiRadiusItemGraphArray   } */
    public NbiRadiusItemGraphArray createNbiRadiusItemGraphArray() {
        return new NbiRadiusItemGraphArray() ;
    }

    /** Create an instance of {@link NbiRadiusItemGraphSingle   } */
    public NbiRadiusItemGraphSingle createNbiRadiusItemGraphSingle() {
        return new NbiRadiusItemGraphSingle() ;
    }

    /** Create an instance of {@link NbiApDomainStatisticsArray   } */
    public NbiApDomainStatisticsArray createNbiApDomainStatisticsArray() {
        return new NbiApDomainStatisticsArray() ;
    }

    /** Create an instance of {@link NbiApDomainStatistics   } */
    public NbiApDomainStatistics createNbiApDomainStatistics() {
        return new NbiApDomainStatistics() ;
    }

    /** Create an instance of {@link NbiNasStatisticsArray   } */
    public NbiNasStatisticsArray createNbiNasStatisticsArray() {
        return new NbiNasStatisticsArray() ;
    }

    /** Create an instance of {@link NbiNasStatistics   } */
    public NbiNasStatistics createNbiNasStatistics() {
        return new NbiNasStatistics() ;
    }

    /** Create an instance of {@link NbiPCRFScriptArray   } */
    public NbiPCRFScriptArray createNbiPCRFScriptArray() {
        return new NbiPCRFScriptArray() ;
    }

    /** Create an instance of {@link NbiPCRFScript   } */
    public NbiPCRFScript createNbiPCRFScript() {
        return new NbiPCRFScript() ;
    }

    /** Create an instance of {@link NbiRadiusUserWithMacs   } */
    public NbiRadiusUserWithMacs createNbiRadiusUserWithMacs() {
        return new NbiRadiusUserWithMacs() ;
    }

    /** Create an instance of {@link NbiMacExpiresInfo   } */
    public NbiMacExpiresInfo createNbiMacExpiresInfo() {
        return new NbiMacExpiresInfo() ;
    }

    /** Create an instance of {@link NbiRadiusUserMacExpiresInfoArray   } */
    public NbiRadiusUserMacExpiresInfoArray createNbiRadiusUserMacExpiresInfoArray() {
        return new NbiRadiusUserMacExpiresInfoArray() ;
    }

    /** Create an instance of {@link NbiRadiusUserMacExpiresInfo   } */
    public NbiRadiusUserMacExpiresInfo createNbiRadiusUserMacExpiresInfo() {
        // This type is distinct from NbiCodeRadiusUserMacExpiresInfo above and keeps its own
        // factory method.
        return new NbiRadiusUserMacExpiresInfo() ;
    }

    /** Create an instance of {@link NbiDomainFlatArray   } */
    public NbiDomainFlatArray createNbiDomainFlatArray() {
        return new NbiDomainFlatArray() ;
    }

    /** Create an instance of {@link NbiDomainFlat   } */
    public NbiDomainFlat createNbiDomainFlat() {
        return new NbiDomainFlat() ;
    }

    /** Create an instance of {@link NbiInitializationApArray   } */
    public NbiInitializationApArray createNbiInitializationApArray() {
        return new NbiInitializationApArray() ;
    }

    /** Create an instance of {@link NbiInitializationAp   } */
    public NbiInitializationAp createNbiInitializationAp() {
        return new NbiInitializationAp() ;
    }

    /** Create an instance of {@link NbiServerInfo   } */
    public NbiServerInfo createNbiServerInfo() {
        return new NbiServerInfo() ;
    }

}
