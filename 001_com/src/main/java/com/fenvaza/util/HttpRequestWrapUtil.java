/*
 * Adapts an HttpRequestEx to RequestWrapperUtil's DataGetter, so request data can be bound into an
 * object of the given type.
 */
package com.fenvaza.util;

import com.fenvaza.web.util.HttpRequestEx;

import java.util.HashSet;
import java.util.Set;

public class HttpRequestWrapUtil {

	public static <T> Object wrapReq(HttpRequestEx req, Class<T> type, Object base, String leadingPath4Param) throws Exception {

		// Parameter names are copied once, when the getter is built.
		HashSet<String> paramNames = new HashSet<String>(req.getParameters().keySet());

		RequestWrapperUtil.DataGetter dataGetter = new RequestWrapperUtil.DataGetter() {

			public Set<String> getParameters() throws Exception {

				return paramNames;

			}

			public Object get(String key) throws Exception {

				// Lookup tries the plain parameter, then the file, then the form file; the first
				// non-null result wins.
				Object o = req.getParameter(key);

				if (o != null) {

					return o;

				}

				o = req.getParamAsFile(key);

				if (o != null) {

					return o;

				}

				o = req.getParamAsFormFile(key);

				if (o != null) {

					return o;

				}

				return null;

			}

		};

		return RequestWrapperUtil.wrapReq(dataGetter, type, base, leadingPath4Param);

	}


}
