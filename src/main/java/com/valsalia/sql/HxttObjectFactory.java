package com.valsalia.sql;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * The JNDI factory that HxttDataSource.getReference names: it rebuilds the DataSource from the
 * entries of its Reference.
 */
public class HxttObjectFactory implements ObjectFactory {

	/**
	 * JNDI creates the factory from its class name, so it needs this public no-argument
	 * constructor.
	 */
	public HxttObjectFactory(){
	}

	/**
	 * Anything but a Reference to an HxttDataSource yields null, so that JNDI can try other
	 * factories.
	 */
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception{
		if( obj instanceof Reference ){
			Reference ref = (Reference)obj;
			// The class name is compared as a string, so a Reference to any other class falls
			// through to null.
			if( HxttDataSource.class.getName().equals( ref.getClassName() ) )
				return new HxttDataSource( ref );
		}
		return null;
	}
}
