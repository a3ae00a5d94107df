/*
 * Guice module that provides the application context, the configuration and the asset manager, and
 * picks which AbstractClient implementation the app gets.
 */
package com.norvavo.android.inject;

import android.content.Context;
import android.content.res.AssetManager;

import com.norvavo.android.Applause;
import com.norvavo.android.common.SdkProperties;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.logic.MarketClient;
import com.norvavo.android.logic.QaClient;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

public class ApplauseModule extends AbstractModule {
	private final Context context;
	private final Configuration configuration;
	
	public ApplauseModule(final Context context, final Configuration configuration) {
	  // Keeps the application context rather than the context passed in, so an Activity passed to
	  // the constructor is not held.
	  this.context = context.getApplicationContext();
	  this.configuration = configuration;
	}
	
	@Override
	protected void configure() { }
	
	@Provides Context provideContext() {
		return context;
	}
	@Provides Configuration provideConfiguration() {
		return configuration;
	}
	@Provides AssetManager provideAssetManager() {
		return context.getAssets();
	}
	
	// Client Provider
	@Provides @Singleton AbstractClient provideClient(final SdkProperties sdkProperties) {
		// The MARKET variant always yields MarketClient, whatever the mode. Otherwise QA mode
		// yields QaClient and every other mode yields MarketClient. @Singleton makes this choice
		// once per injector.
		if ("MARKET".equals(sdkProperties.getVariant())) /* market package */{
			return new MarketClient(context, configuration);
		}
		else if(configuration.mode == Applause.Mode.QA) {
			return new QaClient(context, configuration);
		}
		else /* any mode other than QA */ {
			return new MarketClient(context, configuration);
		}
	}
}
