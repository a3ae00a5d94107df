/*
 * Holds one process-wide Guice injector in a static field, and every static method forwards to it,
 * so callers can reach bindings without passing an injector around. init must run first: until
 * then the field is null, and any delegate call throws NullPointerException. Each later init call
 * replaces the injector that was built before it, and the delegates then use the new one.
 */
package com.norvavo.android.inject;

import android.content.Context;

import com.norvavo.android.config.Configuration;

import com.google.inject.Binding;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.MembersInjector;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.util.Modules;

import java.util.List;
import java.util.Map;

/**
 * Application singleton offering access to application 
 * services. This class provides static methods routing
 * to a backing Injector, which is created by init().
 */
public class AppInjector {
	/**
	 * Written only by the init methods and read by every delegate; nothing in this class
	 * synchronizes access to it.
	 */
	static Injector appInjector;
	
	public static <T> T getInstance(Class<T> key) {
		return appInjector.getInstance(key);
	}
	
	public static <T> T getInstance(Key<T> key) {
		return appInjector.getInstance(key);
	}
	
	// Delegate methods
	public static void injectMembers(Object object){ appInjector.injectMembers(object); }
	public static <T> Binding<T> getBinding(Key<T> key) {return appInjector.getBinding(key);}
	public static <T> Provider<T> getProvider(Class<T> type) {return appInjector.getProvider(type);}
	public static Map<Key<?>, Binding<?>> getBindings() { return appInjector.getBindings(); }
	public static <T> MembersInjector<T> getMembersInjector(TypeLiteral<T> typeLiteral) { return appInjector.getMembersInjector(typeLiteral); }
	public static Injector createChildInjector(Iterable<? extends Module> modules) { return appInjector.createChildInjector(modules); }
	public static <T> Provider<T> getProvider(Key<T> key) { return appInjector.getProvider(key); }
	public static <T> List<Binding<T>> findBindingsByType(TypeLiteral<T> type) { return appInjector.findBindingsByType(type); }
	public static Injector createChildInjector(Module... modules) { return appInjector.createChildInjector(modules); }
	public static Injector getParent() { return appInjector.getParent(); }
	public static <T> Binding<T> getBinding(Class<T> type) { return appInjector.getBinding(type); }
	public static <T> MembersInjector<T> getMembersInjector(Class<T> type) { return appInjector.getMembersInjector(type); }
	
	/**
	 * Creates the injector from the Applause module, with bindings
	 * overridden by the given module if one is supplied.
	 */
	public static void init(Context applicationContext, Configuration config, Module useModule) {
		// A null module falls back to the two-argument init, so passing null gives the plain
		// ApplauseModule bindings.
		if (useModule == null) {
			init(applicationContext, config);
		} else {
			// Modules.override lets bindings in useModule replace matching ones from
			// ApplauseModule, e.g. a module that binds AbstractClient takes the place of
			// provideClient.
			appInjector = Guice.createInjector(Modules.override(new ApplauseModule(applicationContext, config)).with(useModule));
		}
	}	
	
	public static void init(Context applicationContext, Configuration config){
		appInjector = Guice.createInjector(new ApplauseModule(applicationContext, config));
	}
	
	/**
	 * The private constructor stops instantiation; only the static members are meant to be used.
	 */
	private AppInjector() {}
}
