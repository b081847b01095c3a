/*
 * Keeps per-thread lists of mock requests, one for the calling side (C) and one for the serving
 * side (S), and converts them to and from a JSON array. A client adds entries with addMockRequest
 * or addMockRequestsAtC. The agent serializes them into the RSF_MOCK attachment. The receiving
 * filter or task parses that text with from and loads it with addMockRequestsAtS. The matching
 * clean method must run when the unit of work ends, or the thread keeps its entries into its next
 * request.
 */
package com.mivaro.rsf.mock;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mivaro.rsf.util.MethodIdUtils;
import com.mivaro.rsf.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 线程内的Mock信息
 * 1, 在Client端: 用来注入到Attachment, 有请求就带上, 无感知其存在
 * 2, 在Server端: 用来获取并检查是否Mock
 */
public abstract class MockContext {

	/**
	 * initialValue only applies before any set, so after cleanRequestsAtC sets null the getter
	 * returns null and the add methods must recreate the list.
	 */
	private static ThreadLocal<List<Request>> requestsAtC = new ThreadLocal<List<Request>>() {
		@Override
		protected List<Request> initialValue() {
			return new ArrayList<Request>();
		}
	};

	private static ThreadLocal<List<Request>> requestsAtS = new ThreadLocal<List<Request>>() {
		@Override
		protected List<Request> initialValue() {
			return new ArrayList<Request>();
		}
	};

	public static final String MOCK_ATTR_NAME = "RSF_MOCK";

	/**
	 * methodId comes from MethodIdUtils over the name and argument types. The entry is added only
	 * if no equal one exists, and equals ignores the p* fields, so a second call differing only in
	 * host or port is dropped and the first address stays.
	 */
	public static void addMockRequest(String contract,
			String implCode,
			String methodName,
			Class[] argTypes,
			String stubImplCode,
			String pSchema,
			String pHost,
			int pPort,
			String pVersion) {
		List<Request> requests = requestsAtC.get();
		if (requests == null) {
			requests = new ArrayList<Request>();
			requestsAtC.set(requests);
		}
		Request newRequest = new Request();
		newRequest.contract = contract;
		newRequest.implCode = implCode;
		newRequest.methodId = MethodIdUtils.getMethodId(methodName, argTypes);
		newRequest.stubImplCode = stubImplCode;
		newRequest.pSchema = pSchema;
		newRequest.pHost = pHost;
		newRequest.pPort = pPort;
		newRequest.pVersion = pVersion;
		if (!requests.contains(newRequest)){
			requests.add(newRequest);
		}
	}

	public static void addMockRequestsAtC(List<Request> newRequests) {
		List<Request> requests = requestsAtC.get();
		if (requests == null) {
			requests = new ArrayList<Request>();
			requestsAtC.set(requests);
		}
		for (Request request : newRequests) {
			if (requests.contains(request)) continue;
			requests.add(request);
		}
	}

	public static void addMockRequestsAtS(List<Request> newRequests) {
		List<Request> requests = requestsAtS.get();
		if (requests == null) {
			requests = new ArrayList<Request>();
			requestsAtS.set(requests);
		}
		for (Request request : newRequests) {
			if (requests.contains(request)) continue;
			requests.add(request);
		}
	}

	public static List<Request> getAllRequestsAtC() {
		return requestsAtC.get();
	}

	public static List<Request> getAllRequestsAtS() {
		return requestsAtS.get();
	}

	/**
	 * Builds a new list with this thread's S entries first, then the global ones, and does not
	 * remove duplicates, so a search for the first match finds a thread entry before a global one.
	 * With 1 thread entry and 2 global ones the result holds 3.
	 */
	public static List<Request> getAllRequestsWithGlobalAtS() {
		List<Request> ret = new ArrayList<>();
		// 这里获取到的RequestsAtS是Consumer传过来的Attachment
		List<Request> rs = requestsAtS.get();
		if (rs != null && !rs.isEmpty()) {
			ret.addAll(rs);
		}
		// 这里获取到的GlobalRequestsAtS是provider在Application初始化的时候就设置进去的
		List<Request> grs = GlobalMockHolder.getGlobalMock();
		if (grs != null && !grs.isEmpty()) {
			ret.addAll(grs);
		}
		return ret;
	}

	/**
	 * Setting null rather than removing makes the next get return null instead of a fresh empty
	 * list.
	 */
	public static void cleanRequestsAtC() {
		MockContext.requestsAtC.set(null);
	}

	public static void cleanRequestsAtS() {
		MockContext.requestsAtS.set(null);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// 下面是针对MockRequest的Json序列化与反序列化操作
	//////////////////////////////////////////////////////////////////////////////////////////////

	public static String to(List<Request> requests) {
		JSONArray jsonArray = new JSONArray();
		for (Request request : requests) {
			JSONObject json = new JSONObject();
			json.put("contract", request.contract);
			// A null or empty implCode is left out, and from reads it back as null.
			if (StringUtils.isNotEmpty(request.implCode)) {
				json.put("implCode", request.implCode);
			}
			json.put("methodId", request.methodId);
			json.put("stubImplCode", request.stubImplCode);
			json.put("pSchema", request.pSchema);
			json.put("pHost", request.pHost);
			json.put("pPort", request.pPort);
			json.put("pVersion", request.pVersion);
			jsonArray.add(json);
		}
		return jsonArray.toJSONString();
	}

	public static List<Request> from(String rs) {
		// Returns null when fastjson yields no array; every element must be a JSON object, and a
		// missing pPort becomes 0 through getIntValue.
		JSONArray ja = JSONArray.parseArray(rs);
		if (ja == null) {
			return null;
		}
		List<Request> requests = new ArrayList<>();
		for (Object o : ja) {
			JSONObject jo = (JSONObject) o;
			Request request = new Request();
			request.contract = jo.getString("contract");
			request.implCode = jo.getString("implCode");
			request.methodId = jo.getString("methodId");
			request.stubImplCode = jo.getString("stubImplCode");
			request.pSchema = jo.getString("pSchema");
			request.pHost = jo.getString("pHost");
			request.pPort = jo.getIntValue("pPort");
			request.pVersion = jo.getString("pVersion");
			requests.add(request);
		}
		return requests;
	}

	/**
	 * Equality and hash use contract, implCode (null allowed), methodId and stubImplCode; the p*
	 * fields, an optional direct stub address, take no part. The other three are dereferenced
	 * directly, so they must be set before a Request is compared or hashed.
	 */
	public static class Request {
		public String contract;
		public String implCode;
		public String methodId;
		public String stubImplCode;

		public String pSchema;
		public String pHost;
		public int pPort;
		public String pVersion;

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Request request = (Request) o;

			if (!contract.equals(request.contract)) return false;
			if (implCode != null ? !implCode.equals(request.implCode) : request.implCode != null) return false;
			if (!methodId.equals(request.methodId)) return false;
			if (!stubImplCode.equals(request.stubImplCode)) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = contract.hashCode();
			result = 31 * result + (implCode != null ? implCode.hashCode() : 0);
			result = 31 * result + methodId.hashCode();
			result = 31 * result + stubImplCode.hashCode();
			return result;
		}
	}
}
