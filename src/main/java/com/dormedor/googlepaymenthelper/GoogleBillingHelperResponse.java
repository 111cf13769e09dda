/*
 * Request name, result code and payload that Resp serializes as JSON.
 */
package com.dormedor.googlepaymenthelper;

class GoogleBillingHelperResponse {
	
	public String req;
	public String code;
	public String data;
	
}
