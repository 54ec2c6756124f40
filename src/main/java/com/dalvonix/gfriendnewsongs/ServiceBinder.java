package com.dalvonix.gfriendnewsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind. A client in the same process gets the service itself
 * through reference.get(); the weak reference does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> reference;

	public ServiceBinder(T service) {
		reference = new WeakReference<T>(service);
	}
}
