/*
 * Builds the JSON strings sent to the Unity side. Each is an object with req, code ("ok" or "err")
 * and data, where data is itself a JSON string. Failures carry errorCode and errorMessage;
 * successes carry an empty string or a purchase's itemType, purchaseJson and signature.
 */
package com.dormedor.googlepaymenthelper;

import com.google.gson.Gson;
import com.dormedor.googlepaymenthelper.util.IabResult;
import com.dormedor.googlepaymenthelper.util.Purchase;

import java.util.HashMap;
import java.util.Map;

class Resp {
	private static Gson _json = new Gson();

	static private String responseSuccess(String req,String data)
	{
		GoogleBillingHelperResponse info = new GoogleBillingHelperResponse();

		info.req = req;
		info.code = "ok";
		info.data = data;

		return _json.toJson(info);
	}

	static private String responseError(String req,String msg)
	{
		GoogleBillingHelperResponse info = new GoogleBillingHelperResponse();

		info.req = req;
		info.code = "err";
		info.data = msg;

		return _json.toJson(info);
	}

	static String Result(String req,IabResult result)
	{
		if(result.isFailure())
		{
			Map<String,Object> datas = new HashMap<String,Object>();
			datas.put("errorCode",result.getResponse());
			datas.put("errorMessage",result.getMessage());
			// The details are encoded first, so data holds a nested JSON string inside the outer
			// object.
			return responseError(req, _json.toJson(datas));
		}
		else
		{
			// A successful result with no purchase sends an empty data string.
			return responseSuccess(req,"");
		}
	}

	/**
	 * Used for purchase and consume, whose success responses include the purchase fields.
	 */
	static String Result(String req,IabResult result,Purchase purchase)
	{
		if(result.isFailure())
		{
			Map<String,Object> datas = new HashMap<String,Object>();
			datas.put("errorCode",result.getResponse());
			datas.put("errorMessage",result.getMessage());
			return responseError(req, _json.toJson(datas));
		}
		else
		{
			Map<String,Object> datas = new HashMap<String,Object>();
			datas.put("itemType",purchase.getItemType());
			datas.put("purchaseJson",purchase.getOriginalJson());
			datas.put("signature",purchase.getSignature());
			return responseSuccess(req, _json.toJson(datas));
		}
	}
}
