package org.cyberix.softwlc.ted.client.entity.response;

/**
 * Stand-in for a TED response (TED is an outside system); the portal reads none of its fields.
 */
public class SearchResponse {
}
