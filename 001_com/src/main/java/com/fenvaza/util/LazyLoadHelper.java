/*
 * Builds dynamic proxies that delay creating a real object until its first method call. make
 * returns a proxy that implements the requested interface, Serializable and LazyLoadObject. On
 * each call the handler loads the real object through the Loader if it is not loaded yet, then
 * forwards the call. DoubleCheckSynchronizer is used so that loading is guarded around this
 * handler.
 */
package com.fenvaza.util;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.log4j.Logger;

public class LazyLoadHelper {
	public static interface LazyLoadObject {
		Object getLazyLoadedRealObject();
	}

	public static interface Loader extends Serializable {
		Object loadReal() throws Exception;
	}

	private static class MyInvocationHandler implements InvocationHandler, Serializable {
		private static final long serialVersionUID = 1620973049260004228L;
		private static final Logger logger = Logger.getLogger(MyInvocationHandler.class);
		
		/**
		 * This is looked up once so that invoke can spot calls to getLazyLoadedRealObject and
		 * return the loaded object itself.
		 */
		private static Method METHOD_getLazyLoadedRealObject;
		
		static {
			try {
				METHOD_getLazyLoadedRealObject = LazyLoadObject.class.getMethod("getLazyLoadedRealObject");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}	
		}
		
		
		/**
		 * The loaded object is transient, so after deserialization it is null and the next call
		 * reloads it through the serializable loader.
		 */
		private transient Object realObj;
		private Loader loader;

		public MyInvocationHandler(Loader loader) {
			this.loader = loader;
		}

		@Override
		public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
			DoubleCheckSynchronizer.getAnInstance().doDoubleCheck(this, new DoubleCheckSynchronizer.DoubleChecker() {
				@Override
				public boolean need2Perform() {
					return realObj == null;
				}
				
				@Override
				public void perform() throws Exception {
					realObj = loader.loadReal();

					// A loader that returns null is treated as a failure, so a null object is
					// never forwarded to.
					if (realObj == null) {
						throw new RuntimeException("Lazy load failed? realobj is still null");
					}
				}
			});
			
			if (METHOD_getLazyLoadedRealObject.equals(method)) {
				return realObj;
			}
			
			try {
				return method.invoke(realObj, args);
			} catch (InvocationTargetException e) {
				// The target's own exception is rethrown in place of the reflection wrapper, so
				// callers see the same exceptions as on a direct call.
				throw e.getCause();
			}
		}
	}

	/**
	 * interfaceClaz must be an interface, because Proxy accepts only interfaces. The result can be
	 * cast to it or to LazyLoadObject.
	 */
	public final static Object make(Class interfaceClaz, Loader loader) {
		return Proxy.newProxyInstance(LazyLoadHelper.class.getClassLoader(), new Class[] {
			interfaceClaz,
			Serializable.class,
			LazyLoadObject.class
		}, 
		new MyInvocationHandler(loader));
	}
}
