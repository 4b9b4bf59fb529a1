/*
 * Runs HTTP POST requests on an AsyncTask and reports each result to an optional
 * OnCompleteListener on the main thread. Both post and multipart read the URL, headers and body
 * from an HttpRequestParams. They keep the status in a field of the task and choose a callback
 * from it in onPostExecute. A request that throws is reported as ResponseCodes.CodeHttpError with
 * a null body.
 */
package com.welvizo.smartwalkietalkie.Http;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.github.kevinsawicki.http.HttpRequest;
import com.welvizo.smartwalkietalkie.General.CreateProgressDialog;
import com.welvizo.smartwalkietalkie.General.WsLog;

import java.io.File;

public class HttpRequestAsync {
	
	public static final String TAG = "HttpRequestAsync";
	
	/**
	 * When a listener is given, one method runs per request: onSuccess for status 200, onFail when
	 * the request threw, and onError with the status for anything else.
	 */
	public interface OnCompleteListener{
		void onSuccess(String response);
		void onFail(String response);
		void onError(int code, String response);
	}

	/**
	 * Splits url into protocol, domain and path through setUrl, then sends it with no headers or
	 * form fields.
	 */
	public static void post(@NonNull String url, @Nullable OnCompleteListener listener) {
        HttpRequestAsync.post(HttpRequestParams.getInstance().setUrl(Uri.parse(url)), listener);
	}
	
	public static void post(@NonNull final HttpRequestParams reqParam, @Nullable final OnCompleteListener listener) {
		
		new AsyncTask<HttpRequestParams, Long, String>() {
			
			// Written on the background thread and read in onPostExecute; AsyncTask orders the two
			// calls, so the field needs no extra locking.
			int code;

			@Override
			protected void onPostExecute(String response) {
				
				WsLog.d("code:" + code + " /// response:" + response);
				
				if (listener != null){
					// For example, a reply with status 404 calls onError(404, body), while a
					// request that threw calls onFail(null).
					switch (code) {
					case ResponseCodes.CodeHttpOk:
						listener.onSuccess(response);
						break;
					case ResponseCodes.CodeHttpError:
						listener.onFail(response);
						break;
					default:
						listener.onError(code, response);
						break;
					}
				}
			}
			
			@Override
			protected String doInBackground(HttpRequestParams... params) {
				
				HttpRequest request;
				String result = null;
				
				WsLog.d(reqParam.getUrl().toString());

				try {
					request = HttpRequest.post(reqParam.getUrl().toString());
					// getHeadersAsMap gives null when there are no headers, so the call is skipped
					// then.
					if (reqParam.getHeaders() != null) {
						request.headers(reqParam.getHeadersAsMap());
					}
					
					if (reqParam != null && reqParam.getParams() != null){
						request.form(reqParam.getParamsAsMap());
					}
					
					// body() sends the request and reads the reply text, and code() then gives its
					// status.
					result = request.body();
					code = request.code();
					
				} catch (HttpRequest.HttpRequestException e) {
					
					// Only the library's HttpRequestException is caught here, and result stays
					// null.
					code = ResponseCodes.CodeHttpError;
				}
				
				return result;
			}
		}.execute(reqParam);
	}
	
	
	public static void excute(@NonNull HttpRequestParams param, @Nullable OnCompleteListener listener) {
		
		if (param.getMethods() == HttpRequestParams.Methods.Post){
			HttpRequestAsync.post(param, listener);
		}
	}

	/**
	 * Sends the parts as a multipart POST; context must be able to show the progress dialog.
	 */
	public static void multipart(@NonNull final HttpRequestParams reqParam, @Nullable final OnCompleteListener listener, final Context context) {
		
		new AsyncTask<HttpRequestParams, Long, String>() {
			
			int code;
			Dialog dialog;

			@Override
			protected void onPreExecute() {
				
				super.onPreExecute();
				
				dialog = CreateProgressDialog.show(context, null, null);
			}

			@Override
			protected void onPostExecute(String response) {
				
				// Dismissed before any callback runs, including after a failure.
				dialog.dismiss();
				
				WsLog.d("code:" + code + " /// response:" + response);
				
				if (listener != null){
					switch (code) {
					case ResponseCodes.CodeHttpOk:
						listener.onSuccess(response);
						break;
					case ResponseCodes.CodeHttpError:
						listener.onFail(response);
						break;
					default:
						listener.onError(code, response);
						break;
					}
				}
			}
			
			@Override
			protected String doInBackground(HttpRequestParams... params) {
				
				String result = null;
				
				WsLog.d(reqParam.getUrl().toString());
				
				HttpRequest request = HttpRequest.post(reqParam.getUrl().toString());

				try {	
					if (reqParam.getHeaders() != null) {
						request.headers(reqParam.getHeadersAsMap());
					}
					// Parts whose value is neither a File nor a String are left out of the body.
					for(String key : reqParam.getParts().keySet()) {
						Object object = reqParam.getParts().get(key);
						
						if (object instanceof File){
							request.part(key, (File)object);
						}else if (object instanceof String){
							request.part(key, (String)object);
						}
					}
					
					result = request.body();
					code = request.code();
				
				} catch (Exception e) {

					e.printStackTrace();
					// Any exception here ends as CodeHttpError, not only failures of the request
					// itself.
					code = ResponseCodes.CodeHttpError;
				}
				
				return result;
			}
		}.execute(reqParam);
	}
}
