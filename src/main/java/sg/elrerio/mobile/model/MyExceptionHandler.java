package sg.elrerio.mobile.model;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * On an uncaught exception, logs it, starts the given activity again in a new task and ends the
 * process.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Context myContext;
	private final Class<?> myActivityClass;

	public MyExceptionHandler(Context context, Class<?> c) {
		myContext = context;
		myActivityClass = c;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		Log.e("MyExceptionHandler", "Uncaught exception", exception);
		Intent intent = new Intent(myContext, myActivityClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		myContext.startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
