/*
 * Holds string parameters, plus optional files, and turns them into an OkHttp request body or a
 * GET URL; keys put as private are masked when the params are printed for logging.
 */
package com.zenrirex.web;

import java.io.File;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class RequestParams {


	private HashMap params = new HashMap();
	private HashMap privateKeys;
	private HashMap files;

	private boolean isPrivate(String key) {
		return (privateKeys != null && privateKeys.get(key) != null && (boolean)privateKeys.get(key));
		
	}
	
	public void putDouble(String key, double value) {
		putString(key, Double.toString(value));
	}

	public void putInt(String key, int value) {
		putString(key, Integer.toString(value));
	}

	public void putString(String key, String value) {
		put(key, value, false);
	}
	
	/**
	 * A null key or value is silently ignored. A repeated key overwrites the earlier value, and a
	 * key once marked private stays masked even if later put as public.
	 */
	public void put(String key, String value, boolean isPrivate) {
		if (key != null && value != null) {

			if (isPrivate) {
				if (privateKeys == null) privateKeys = new HashMap();
				privateKeys.put(key, Boolean.TRUE);
			}

	    	params.put(key, value);
		}

	}
	
	public boolean hasFiles() {
		return files != null;
	}

	public RequestBody toRequestBody() {

		// With files the body is multipart form data, and each file part takes its key as both
		// name and filename, with type application/octet-stream; otherwise the body is a
		// URL-encoded form.
		if (hasFiles()) {
			MultipartBody.Builder builder = new MultipartBody.Builder();

			builder.setType(MultipartBody.FORM);
			for (Object element: params.keySet()) {
				String key = (String) element;
				builder.addFormDataPart(key, (String)params.get(key));
			}
			for (Object element: files.keySet()) {
				String key = (String) element;
				builder.addFormDataPart(key, key, RequestBody.create(MediaType.parse("application/octet-stream"),
												(File)files.get(key)));
			}
			return builder.build();
			
		} else {
			FormBody.Builder builder = new FormBody.Builder();

			for (Object element: params.keySet()) {
				String key = (String) element;
				builder.add(key, (String)params.get(key));
			}
			
			return builder.build();
		}
	}

	public HttpUrl toHttpUrl(String url) {
		// Files cannot go in a query string, so this throws; the url must also parse as http or
		// https, since HttpUrl.parse returns null otherwise.
		if (hasFiles())
			throw new IllegalStateException("Trying to call GET with file param");

		HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
		for (Object element: params.keySet()) {
			String key = (String) element;
			builder.addQueryParameter(key, (String)params.get(key));
		}
		return builder.build();
		
	}

	public String toString() {
		int cnt =0;
		StringBuilder builder = new StringBuilder();
		
		builder.append('{');

		// Order follows HashMap iteration and is unspecified; e.g. a=1 and a private pin give
		// "{a=1, pin=*PRIVATE_DATA*}" or the reverse.
		for (Object element: params.keySet()) {
			String key = (String) element;
			if (cnt>0) builder.append(", ");
			cnt++;

			builder.append(key);
			builder.append('=');
			if (isPrivate(key)) {
				builder.append("*PRIVATE_DATA*");
			} else {
				builder.append((String)params.get(key));
			}
		}

		if (hasFiles()) {
			for (Object element: files.keySet()) {
				String key = (String) element;
				if (cnt>0) builder.append(", ");
				cnt++;

				builder.append(key);
				builder.append('=');
				builder.append("*FILE_DATA*");
			}
		}

		builder.append('}');

		return builder.toString();
	}
}
