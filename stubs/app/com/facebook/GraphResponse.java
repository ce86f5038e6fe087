/*
 * Stand-in for the Facebook SDK's GraphResponse: the answer of a stand-in GraphRequest.
 */
package com.facebook;

public class GraphResponse {
}
