/*
 * Wraps a real IBinder so that every IBinder call passes straight through to it, except
 * queryLocalInterface, which returns a dynamic proxy of the service interface. The proxy is built
 * once, on first demand. The current thread's stack is scanned for a static method that takes one
 * IBinder and returns an IInterface subtype, and that method is called with the wrapped binder. A
 * subclass-made BinderHookHandler backs the proxy. BinderHookBase is the handler side: it installs
 * no hooks of its own, and when the parent finds no hook for a method it falls back to
 * defaultHook.
 */
package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Pair;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

public abstract class BinderHookBase extends BinderHookHandler {

	public static abstract class ProxyBinder implements IBinder {
		protected ClassLoader classLoader;
		protected IBinder baseBinder;
		/**
		 * Set on the first successful queryLocalInterface and returned from then on. It stays null
		 * if no matching stack frame is found.
		 */
		protected IInterface cachedInterface;

		public ProxyBinder(ClassLoader classLoader, IBinder baseBinder) {
			this.classLoader = classLoader;
			this.baseBinder = baseBinder;
			this.cachedInterface = null;
		}

		@Override
		public void dump(FileDescriptor fd, String[] args)
				throws RemoteException {
			baseBinder.dump(fd, args);
		}

		@Override
		public void dumpAsync(FileDescriptor fd, String[] args)
				throws RemoteException {
			baseBinder.dumpAsync(fd, args);
		}

		@Override
		public String getInterfaceDescriptor() throws RemoteException {
			return baseBinder.getInterfaceDescriptor();
		}

		@Override
		public boolean isBinderAlive() {
			return baseBinder.isBinderAlive();
		}

		@Override
		public void linkToDeath(DeathRecipient recipient, int flags)
				throws RemoteException {
			baseBinder.linkToDeath(recipient, flags);
		}

		@Override
		public boolean pingBinder() {
			return baseBinder.pingBinder();
		}

		@Override
		public boolean transact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			return baseBinder.transact(code, data, reply, flags);
		}

		@Override
		public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
			return baseBinder.unlinkToDeath(recipient, flags);
		}

		@Override
		public IInterface queryLocalInterface(String descriptor) {
			// While the cache is null the stack scan runs again on every call, so a failed lookup
			// is retried with the next caller's stack.
			if (cachedInterface == null) {
				StackTraceElement[] stacks = Thread.currentThread()
						.getStackTrace();
				if (stacks != null && stacks.length > 1) {
					cachedInterface = resolveInterface(stacks);
				}
			}
			return cachedInterface;
		}

		private Pair<Class<? extends IInterface>, IInterface> findInterfaceFromStack(
				IBinder binder, StackTraceElement[] stacks) {
			// Element 0 is skipped, and frames are tried in order from there. The first frame
			// whose method yields a non-null interface wins.
			for (int i = 1; i < stacks.length; i++) {
				StackTraceElement stack = stacks[i];
				if (stack.isNativeMethod()) {
					continue;
				}
				try {
					// The method must be declared on the frame's class with exactly one IBinder
					// parameter. A missing class or method throws, the catch below swallows it,
					// and the scan moves on to the next frame.
					Method method = classLoader.loadClass(
							stack.getClassName()).getDeclaredMethod(stack.getMethodName(),
							IBinder.class);
					if ((method.getModifiers() & Modifier.STATIC) != 0) {
						method.setAccessible(true);
						Class<?> type = method.getReturnType();
						if (type.isInterface()
								&& IInterface.class.isAssignableFrom(type)) {
							// The found static method receives the wrapped binder rather than this
							// object, so it works on the real binder.
							IInterface result = (IInterface) method.invoke(
									null, binder);
							if (result != null) {
								return new Pair<Class<? extends IInterface>, IInterface>(
										(Class<? extends IInterface>) type,
										result);
							}
						}
					}
				} catch (Exception e) {
				}
			}
			return null;
		}

		protected IInterface resolveInterface(StackTraceElement[] stacks) {
			Pair<Class<? extends IInterface>, IInterface> pair = findInterfaceFromStack(
					baseBinder, stacks);
			if (pair == null) {
				return null;
			}
			// The handler wraps the real interface returned by the stack method. It is given the
			// proxy only after the proxy exists, because creating the proxy needs the handler
			// first.
			BinderHookHandler handler = createHandler(pair.second);
			IInterface proxy = (IInterface) Proxy.newProxyInstance(classLoader,
					new Class[] { pair.first }, handler);
			handler.replaceBinder(proxy);
			return proxy;
		}

		protected abstract BinderHookHandler createHandler(IInterface base);
	}

	protected Context hostContext;
	/**
	 * Left for subclasses to set. It is used for every method that has no hook of its own, and
	 * while it is null such methods get no hook.
	 */
	protected MethodHook defaultHook;

	protected BinderHookBase(Context context, Context hostContext,
			IInterface base, String interfaceName) {
		super(context, base, interfaceName);
		this.hostContext = hostContext;
	}

	@Override
	protected void installHooks() {
	}

	@Override
	protected boolean isEnabled() {
		return true;
	}

	@Override
	protected MethodHook findMethodHook(Method method) {

		// Hooks found by the parent take priority over defaultHook.
		MethodHook hook = super.findMethodHook(method);
		if (hook != null) {
			return hook;
		}
		return defaultHook;
	}
}
