/*
 * Turns a key/value source into a dynamic proxy for a chosen interface, so calls to its getter
 * methods return request values instead of code-written fields. A Map or DataGetter is wrapped
 * with wrapReq; on every proxy call the source is first wrapped again in a renaming layer built
 * from configuration, then handle turns the getter name into a property name and getParamValue
 * looks it up, converts it or gathers indexed entries. Whatever the source cannot answer goes to
 * the base object, or else gets a type default.
 */
package com.fenvaza.util;

import com.fenvaza.services.upload.KeyValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;

import org.apache.commons.lang.ClassUtils;

public class RequestWrapperUtil {
	public static DataGetter addParam(final DataGetter d, final String k, final Object v){
		DataGetter dg = new DataGetter() {
			@Override
			public Set<String> getParameters() throws Exception {
				// Copies the parent's names into a new set, so adding k never changes the set d
				// returned.
				HashSet<String> hs = new HashSet<String>(d.getParameters());
				hs.add(k);
				return hs;
			}
			@Override
			public Object get(String key) throws Exception {
				// The added key shadows any value the parent holds under the same name.
				if(k.equals(key)) return v;
				else return d.get(key);
			}
		};
		return dg;
	}
	
	public static interface DataGetter{
		public Object get(String key) throws Exception;
		public Set<String> getParameters() throws Exception;
	}
	public static DataGetter wrapMap(final Map m){
		DataGetter t = new DataGetter() {
			
			@Override
			public Object get(String key) throws Exception {
				return m.get(key);
			}
			
			@SuppressWarnings("unchecked")
			@Override
			public Set<String> getParameters() throws Exception {
				// Returns the map's own key set, so later map changes show up in it.
				return m.keySet();
			}
		};
		return t;
	}
	public static <T> Object wrapReq(final Map<String, ? extends Object> req, Class<T> type, Object base, String leadingPath4Param) throws Exception{
		return wrapReq(wrapMap(req), type, base, leadingPath4Param);
	}
	public static <T> Object wrapReq(final DataGetter req, final Class<T> type, final Object base, final String leadingPath4Param) throws Exception{
		return Proxy.newProxyInstance(HttpRequestWrapUtil.class.getClassLoader(),
				new Class[]{type}, new InvocationHandler() {

					@Override
					public Object invoke(Object proxy, Method method,
							Object[] args) throws Throwable {
						// The renaming layer is rebuilt on each call, so the configuration is read
						// again for every getter call.
						return handle(wrap4NamingMap(req), type, base,leadingPath4Param, proxy, method, args);
					}
					
				});
	}
	
	private static DataGetter wrap4NamingMap(final DataGetter req) throws Exception{
		Set<String> parameterNames = req.getParameters();
		final HashMap<String, String> _paramNameMaps;
		HashMap<String, String> paramNameMaps = null;
		// Entries take the form "source=target" separated by commas; "acct=accountId" lists
		// accountId as a name and makes get("accountId") fall back to req.get("acct").
		String mappedParamNames = PCNGConfig.getInstance().getConfig("quavibex.customer.mapping.upload.param.names");
		if(!StringUtil.getInstance().isEmpty(mappedParamNames)){
			parameterNames = new HashSet<String>(parameterNames);//getParameterNames might be unmodifiable
			paramNameMaps = new HashMap<String, String>();
			for(String ss : mappedParamNames.split(",")){
				int i = ss.indexOf("=");
				paramNameMaps.put(ss.substring(i+1), ss.substring(0, i));
				parameterNames.add(ss.substring(i+1));
			}
		}
		
		final Set<String> _names = parameterNames;
		_paramNameMaps = paramNameMaps;
		return new DataGetter() {
			@Override
			public Set<String> getParameters() throws Exception {
				return _names;
			}
			
			@Override
			public Object get(String key) throws Exception {
	        		// Lookup order is the exact name, then a per-name configured alias, then the
	        		// alias list read above.
	        		Object s = req.get(key);//will not get customized naming
	        		if(s==null) {//customer account mapping
	        			String key1 = PCNGConfig.getInstance().getConfig("quavibex.customer.mapping.upload.param."+key);
	        			if(key1!=null){
	        				s = req.get(key1);
	        			}
	        		}
					if(s==null && _paramNameMaps !=null){
						String key1 = _paramNameMaps.get(key);
	        			if(key1!=null){
	        				s = req.get(key1);
	        			}
					}
					return s;
			}
		};
	}
	static <T> Object handle(DataGetter req, Class<T> type, Object base, String leadingPath4Param, Object proxy, Method method,
			Object[] args) throws Exception{
		// Only methods declared by the proxied interface or one of its superinterfaces are looked
		// up in the source; methods such as toString skip straight to the base object.
		if(req!=null && isSuper(method.getDeclaringClass(), type)){//can find from parameter
			String param = guessPropertyName(method.getName(), "get");
			if(param == null)
				param = guessPropertyName(method.getName(), "is");
			// A method of the interface that is not a getX or isX getter returns null and never
			// reaches the base object.
			if(param == null) return null;//cannot be matched
			
			Object val = getParamValue(req, leadingPath4Param, method, param);
			// A null from the source falls through, so the base object can still supply the value.
			if(val!=null) return val;
		}
		
		if(base!= null) return method.invoke(base, args);
		// A null return for a primitive return type would fail when the proxy unboxes it, so a
		// primitive value is taken from PrimitiveDefaults.
		if(method.getReturnType().isPrimitive()) return PrimitiveDefaults.getDefaultValue(method.getReturnType());
		return null;
	}
	/**
	 * 
	 * @throws Exception ParseException is believed as one kind of RunTimeException, should be acceptable.
	 */
	private static Object getParamValue(DataGetter req, String leadingPath4Param, Method method,
										String param) throws Exception{
		// First pass tries the plain name before the prefixed name, and keeps the value only if it
		// already has the return type.
		Object val1 = req.get(param);
		if(val1==null && leadingPath4Param != null){
			val1 = req.get(prependLeadPath(leadingPath4Param, param));
		}
		if(val1!=null && method.getReturnType().isInstance(val1)){
			return val1;//if type the same, return
		}
		// For strings, primitives and wrappers the prefixed name wins over the plain one, and an
		// empty string counts as missing.
		if(method.getReturnType().equals(String.class) || method.getReturnType().isPrimitive() || ClassUtils.wrapperToPrimitive(method.getReturnType()) != null){//val==null should continue to less specified param
			Object val = null;
			if(leadingPath4Param != null){
				String param1 = prependLeadPath(leadingPath4Param, param);
				val = req.get(param1);
			} 
			if(val == null || StringUtil.getInstance().isEmpty(val+"")){
				val = req.get(param);
			}
			if(val==null || StringUtil.getInstance().isEmpty(val+""))
				return null;
	        		
			if(method.getReturnType().equals(String.class)) return val;
			
			return PrimitiveDefaults.parse(method.getReturnType(), val+"");
		}else if(method.getReturnType().equals(KeyValue[].class)){
			param = param.toLowerCase();
			ArrayList<KeyValue> al = new ArrayList<KeyValue>();
			for(String key: req.getParameters()){
				// Only keys with exactly one bracket group, made of letters, digits, dot,
				// underscore or dash, are considered.
				if(Pattern.matches("^[0-9A-Za-z\\._\\-]+\\[[0-9A-Za-z\\._\\-]+\\]$", key)){
					String leadkey = param+"[";
					if(!key.toLowerCase().startsWith(leadkey)){
						leadkey = null;
						if(leadingPath4Param!=null){
							leadkey = (prependLeadPath(leadingPath4Param, param)+"[").toLowerCase();
							if(!key.toLowerCase().startsWith(leadkey))
								leadkey = null;
						}
					}
					if(leadkey == null) continue;
					String realkey = key.substring(leadkey.length(),key.length()-1);
		        	Object val = req.get(key);
					al.add( new KeyValue(realkey,val==null?null:val+""));
				}
			}
			// Returns null instead of an empty array when nothing matched, so handle falls through
			// to the base object.
			if(al.size()==0) return null;
			else return al.toArray(new KeyValue[al.size()]);
		}else{
			return null;
		}
	}
	
	private static String prependLeadPath(String leadingPath4Param, String param){
		// A path ending in a dot is joined as is ("form." and "name" give "form.name"); otherwise
		// the property is capitalized ("form" and "name" give "formName").
		if(leadingPath4Param.endsWith(".")) return leadingPath4Param+param;
		else return leadingPath4Param+param.substring(0,1).toUpperCase()+param.substring(1);
	}
	
	/**
	 * Checks only c2 and its interfaces, recursively, never superclasses; this is enough when type
	 * is an interface.
	 */
	private static boolean isSuper(Class c1, Class c2){
		if(c1.equals(c2)) return true;
		Class[] clazz = c2.getInterfaces();
		if(clazz!=null)
			for(Class claz:clazz){
				if(isSuper(c1, claz)) return true;
			}
		return false;
	}
	
	/**
	 * "getName" gives "name", "getURL" gives "uRL", and "get" alone gives null because the name
	 * must be longer than the prefix.
	 */
	static String guessPropertyName(String method, String leading){
		if(method.startsWith(leading) && method.length()>leading.length()){
			String s = method.substring(leading.length());
			if(s.length()>1) return s.substring(0,1).toLowerCase()+s.substring(1);
			else return s.toLowerCase();
		} 
			return null;
	}
	
	/**
	 * getInputStream returns the same stream on every call, so a second reader continues where the
	 * first one stopped; content type and output stream are null.
	 */
	public static DataHandler wrap(final String filename, final  InputStream in) {
		return new DataHandler(new DataSource() {
			@Override
			public OutputStream getOutputStream() throws IOException {
				return null;
			}

			@Override
			public String getName() {
				return filename;
			}

			@Override
			public InputStream getInputStream() throws IOException {
				return in;
			}

			@Override
			public String getContentType() {
				return null;
			}
			
		});
	}
}
