package com.fenvaza.media.query;

import java.util.HashMap;

/**
 * Repository of realizers of RemoteQuery that can be used locally
 */
public class RemoteQueryLocalRealizers {
	private static final RemoteQueryLocalRealizers instance = new RemoteQueryLocalRealizers();
	private HashMap<Class<? extends RemoteQuery>, RemoteQueryRealizer> providers;

	private RemoteQueryLocalRealizers(){
		providers = new HashMap<Class<? extends RemoteQuery>, RemoteQueryRealizer>();
	}
	
	public static RemoteQueryLocalRealizers getInstance(){
		return instance;
	}
	
	public void register(Class<? extends RemoteQuery> claz, RemoteQueryRealizer realizer){
		providers.put(claz, realizer);
	}
	
	/**
	 * Return a local realizer for given query class.
	 * 
	 * This will first look for explicit registered realizer first, and next look for a class named
	 * after the query with a Realizer suffix.
	 */
	public RemoteQueryRealizer findRealizer(Class<? extends RemoteQuery> claz){
		RemoteQueryRealizer r = providers.get(claz);
		if(r != null) return r;
		
		String[] ss = new String[]{
				claz.getName() + "Realizer",
				"com.fenvaza.batch.query." + claz.getSimpleName() + "Realizer"
		};
		for(String clazName : ss){
			Class realizerClass;
			try {
				realizerClass = Class.forName(clazName);
				return (RemoteQueryRealizer) realizerClass.newInstance();
			} catch (Exception e) {
				continue;
			} 
		}
		return null;
	}
}
