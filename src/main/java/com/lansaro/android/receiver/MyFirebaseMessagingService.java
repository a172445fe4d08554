/*
 * Fans each Firebase message and each token refresh out to three delegate messaging services,
 * which are created in the constructor and called in registration order. The delegates are plain
 * instances created here rather than started as services. For that reason each one gets this
 * service set as its base context through reflection on the mBase field, once at registration and
 * again before every forwarded call. setFieldValue finds that field on the delegate's own class or
 * on the nearest superclass that declares it.
 */
package com.lansaro.android.receiver;

import push.ThirdPartyMessagingService;

import android.util.Log;

import androidx.annotation.NonNull;

import com.clevertap.android.sdk.pushnotification.fcm.FcmMessageListenerService;
import com.dieam.reactnativepushnotification.modules.RNPushNotificationListenerService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	/**
	 * Delegates in call order; a delegate that throws stops the ones after it from receiving the
	 * message.
	 */
	List<FirebaseMessagingService> services = new ArrayList<FirebaseMessagingService>();

	private String logTag = "FCM SAervicer";

	public MyFirebaseMessagingService() {
		registerService(new FcmMessageListenerService());
		registerService(new RNPushNotificationListenerService(this));
		registerService(new ThirdPartyMessagingService());
	}

	private void registerService(FirebaseMessagingService service) {
		attachBase(service);
		services.add(service);
	}

	private void forEachService(ServiceConsumer onService) {
		for (FirebaseMessagingService service : services) {
			onService.accept(service);
		}

	}

	private void attachBase(FirebaseMessagingService service) {
		setFieldValue(service, "mBase", this);
	}

	private void handleMessage(RemoteMessage message,
			FirebaseMessagingService service) {

		attachBase(service);
		// Logs once per delegate, so with three delegates each message is logged three times at
		// error level.
		Log.e(logTag, "onMessageReceived: " + message);
		service.onMessageReceived(message);
	}

	private void handleNewToken(String token, FirebaseMessagingService service) {
		attachBase(service);
		service.onNewToken(token);

	}

	/**
	 * Returns false when no class in the hierarchy declares the field or when setting it fails;
	 * attachBase ignores that result.
	 */
	private boolean setFieldValue(Object instance, String fieldName,
			Object newValue) {
		Field field = null;
		try {
			field = instance.getClass().getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
		}
		Class<?> superClass = instance.getClass().getSuperclass();
		while (field == null && superClass != null) {
			try {
				field = superClass.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				superClass = superClass.getSuperclass();
			}
		}

		if (field == null)
			return false;
		field.setAccessible(true);
		try {
			field.set(instance, newValue);
		} catch (IllegalAccessException e) {
			return false;
		}
		return true;
	}

	@Override
	public void onMessageReceived(@NonNull RemoteMessage message) {
		forEachService((service) -> handleMessage(message, service));
	}

	@Override
	public void onNewToken(String token) {
		forEachService((service) -> handleNewToken(token, service));
	}

	interface ServiceConsumer {
		void accept(FirebaseMessagingService service);
	}
}
