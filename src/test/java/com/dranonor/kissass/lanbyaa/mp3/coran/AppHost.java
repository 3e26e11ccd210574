package com.dranonor.kissass.lanbyaa.mp3.coran;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The part of the host that Android plays on a device: every started intent reaches a live
 * instance of its service, bindService gets the real AudioService and AudioCacheService
 * binders, IntentServices do their work and their broadcasts arrive. Every track is a 10 s medium to Robolectric's MediaPlayer.
 */
public final class AppHost {
	static final int DURATION = 10000;

	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	ActivityController<Audio65216> controller;
	private int startId;

	AppHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		bind(AudioService.class, "com.dranonor.kissass.lanbyaa.mp3.coran.audio.action.START");
		bind(AudioCacheService.class, "com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.action.START");
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return (T) controller.get();
	}

	private void bind(Class<? extends Service> type, String action) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
				new ComponentName(app, type), service(type).onBind(null));
	}

	/**
	 * Opens the app as its launcher does and lets the first round of service work run.
	 */
	Audio65216 open() {
		controller = Robolectric.buildActivity(Audio65216.class).setup();
		settle();
		return controller.get();
	}

	/**
	 * Delivers the started intents and runs the work they cause until none is left.
	 */
	void settle() {
		while (deliverStarted())
			for (ServiceController<? extends Service> controller : services.values())
				if (controller.get() instanceof IntentService)
					shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
	}

	/**
	 * Delivers the started intents without waiting for IntentServices' work; false if there were none.
	 */
	boolean deliverStarted() {
		shadowOf(Looper.getMainLooper()).idle();
		boolean delivered = false;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true)
			deliver(intent);
		return delivered;
	}

	@SuppressWarnings("unchecked")
	private void deliver(Intent intent) {
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			service(type);
			services.get(type).withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The live options menu (ActionBarSherlock keeps its own).
	 */
	static Menu optionsMenu(Audio65216 activity) {
		return ((MenuWrapper) ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mSherlock"), "mMenu"))
				.unwrap();
	}

	/**
	 * Managed dialogs as Android keeps them (robolectric.properties names this shadow): prepared
	 * on every show, dismissed when removed, saved and restored with the activity. Robolectric's
	 * ShadowActivity keeps them in a map of its own.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		Activity activity;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Real.class, activity).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Real.class, activity).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Real {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void removeDialog(int id);
		}
	}
}
