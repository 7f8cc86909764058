/*
 * A WebView subclass that, when built with a context that is not an Activity, makes touches pull
 * focus and, below KitKat, swaps WebView's internal private handler by reflection for a proxy. The
 * proxy catches list-box callback messages, reads their options reflectively and hands them to a
 * ListBoxListener, forwarding every other message to the saved handler. The swap runs on the main
 * looper, at once or posted. setActivity later rewrites stored Context references inside the view,
 * its provider and its core to a given Activity and puts back the saved handler. collectFields
 * supplies name-to-field maps across class hierarchies to both paths, and propagateContext does
 * the recursive Context rewrite.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReflectiveWebView extends WebView {

    private static final Logger logger = LoggerFactory.getLogger(ReflectiveWebView.class);

    /**
     * Created only once the swap finds an mWebViewCore field; the proxy passes parsed list-box
     * items to it.
     */
    private ListBoxListener listener;
    /**
     * Handler that the proxy replaced; the proxy forwards non-list-box messages to it, and
     * setActivity installs it again.
     */
    private Handler originalHandler;
    /**
     * Field holding the private handler and the object that owns it: either this view or its
     * mProvider object, whichever the swap loop meets first.
     */
    private Field privateHandlerField;
    private Object privateHandlerOwner;
    public ReflectiveWebView(Context context, final Executor executor) {
        super(context);
        
        // Activity contexts skip both the focus listener and the handler swap.
        if(!(context instanceof Activity)){   
            setFocusable(true); 
	   // Requests focus on down and up only when the view lacks it; returning false lets WebView
	   // still process the event.
	   setOnTouchListener(new OnTouchListener() {
	      @Override
	      public boolean onTouch(View v, MotionEvent event)
	      {    
	         switch (event.getAction())
	         {
	            case MotionEvent.ACTION_DOWN:
	            case MotionEvent.ACTION_UP:
	               if (!v.hasFocus())
	               {
	                  v.requestFocus();
	               }
	               break;
	         }
	         return false;
	      }
	   });

	    // The reflective handler swap is only attempted below KitKat.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            // replace the private handler so list box requests can be shown by the listener
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only the fields named mPrivateHandler and mProvider are acted on. If the
                        // chosen owner has no mWebViewCore, the loop moves on and may try the
                        // other name; the iteration order comes from a HashMap and is unspecified.
                        for (Field f : collectFields(WebView.class).values()) {
                            if (f.getName().equals("mPrivateHandler")) {
                                privateHandlerField = f;
                                privateHandlerOwner = ReflectiveWebView.this;
                            } else if (f.getName().equals("mProvider")) {
                                f.setAccessible(true);
                                privateHandlerOwner = f.get(ReflectiveWebView.this);
                                privateHandlerField = collectFields(privateHandlerOwner.getClass()).get(
                                        "mPrivateHandler");
                            } else {
                                continue;
                            }
                            Map<String, Field> fields = collectFields(privateHandlerOwner.getClass());
                            List<Field> fieldsList = new ArrayList<Field>(fields.values());

                            Collections.sort(fieldsList, new Comparator() {
                                @Override
                                public int compare(Object o, Object o2) {
                                    return compareFields((Field) o, (Field) o2);
                                }

                                public int compareFields(Field field, Field f2) {
                                    return field.getName().compareTo(f2.getName());
                                }
                            });

                            // Without an mWebViewCore field on the owner, no listener is created
                            // and no handler is replaced.
                            Field mWebViewCoreField = fields.get("mWebViewCore");
                            if (mWebViewCoreField != null) {
                                mWebViewCoreField.setAccessible(true);
                                Object field = mWebViewCoreField.get(privateHandlerOwner);
                                WebViewCoreWrapper core = new WebViewCoreWrapper(field);
                                listener = new CoreBridge(getContext(), core, executor);
                                privateHandlerField.setAccessible(true);
                                // The current handler is read before it is overwritten, so the
                                // proxy can forward to it.
                                originalHandler = (Handler) privateHandlerField.get(privateHandlerOwner);
                                Handler proxy = new MainHandler() {
                                    @Override
                                    public void dispatchMessage(Message msg) {
                                        try {
                                            // Messages whose callback class name ends in
                                            // "InvokeListBox" are consumed here and never reach
                                            // the original handler.
                                            if (msg.getCallback() != null &&
                                                    msg.getCallback().getClass().getName().endsWith("InvokeListBox")) {
                                                Runnable run = msg.getCallback();
                                                List<ListBoxItem> items = new ArrayList<ListBoxItem>();
                                                boolean multiple;
                                                try {
                                                    // Reads the multiple-selection flag, then each
                                                    // container's mString, mEnabled and mId, into one
                                                    // ListBoxItem per container in array order.
                                                    Field multipleField = run.getClass().getDeclaredField("mMultiple");
                                                    multipleField.setAccessible(true);
                                                    multiple = multipleField.getBoolean(run);

                                                    Field containersField = run.getClass().getDeclaredField("mContainers");
                                                    containersField.setAccessible(true);
                                                    for (Object o : (Object[]) containersField.get(run)) {
                                                        Field stringField = o.getClass().getDeclaredField("mString");
                                                        Field enabledField = o.getClass().getDeclaredField("mEnabled");
                                                        Field idField = o.getClass().getDeclaredField("mId");
                                                        stringField.setAccessible(true);
                                                        enabledField.setAccessible(true);
                                                        idField.setAccessible(true);
                                                        String string = (String) stringField.get(o);
                                                        int enabled = (int) enabledField.get(o);
                                                        int id = (int) idField.get(o);
                                                        items.add(new ListBoxItem(string, enabled, id));
                                                    }
                                                } catch (NoSuchFieldException e) {
                                                    logger.error("ERROR:", e);
                                                    return;
                                                } catch (SecurityException e) {
                                                    logger.error("ERROR:", e);
                                                    return;
                                                } catch (IllegalArgumentException e) {
                                                    logger.error("ERROR:", e);
                                                    return;
                                                } catch (IllegalAccessException e) {
                                                    logger.error("ERROR:", e);
                                                    return;
                                                }
                                                listener.showListBox(items, multiple);
                                                listener.show();
                                            } else {
                                                try {
                                                    // Errors from the original handler are logged rather
                                                    // than thrown out of dispatchMessage.
                                                    originalHandler.dispatchMessage(msg);
                                                } catch (Throwable e) {
                                                    logger.error("ERROR", e);
                                                }
                                            }
                                        } catch (Throwable e) {
                                            logger.error("ERROR:", e);
                                        }
                                    }
                                };
                                // Installs the proxy; the break ends the search so the proxy is
                                // installed once.
                                privateHandlerField.set(privateHandlerOwner, proxy);
                                break;
                            }
                        }
                    } catch (Throwable e) {
                        logger.error("ERROR", e);
                    }
                }
            };
            // Off the main thread the task is posted, so the constructor can return before the
            // swap and before listener is set.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                task.run();
            } else {
                new MainHandler(Looper.getMainLooper()).post(task);
            }
        }}
    }

    /**
     * Builds a name-to-field map for a class and all its superclasses. A subclass field hides a
     * same-named superclass field, since superclass entries are only added when the name is
     * absent: if both WebView and View declared mContext, the WebView one is kept. Recursion ends
     * at Object, whose superclass is null.
     */
    private static Map<String, Field> collectFields(Class<?> cls) {
        Map<String, Field> map = new HashMap<String, Field>();
        for (Field f : cls.getDeclaredFields()) {
            map.put(f.getName(), f);
        }

        if (cls.getSuperclass() != null) {
            for (Map.Entry<String, Field> e : collectFields(cls.getSuperclass()).entrySet()) {
                if (!map.containsKey(e.getKey())) {
                    map.put(e.getKey(), e.getValue());
                }
            }
        }
        return map;
    }

    public void setActivity(Activity activity) {
        try {
            // A fresh set per call, so classes visited by an earlier call are not skipped.
            propagateContext("CallbackProxy", this, activity, new HashSet<Class<?>>());
        } catch (Throwable e) {
            logger.error("ERROR", e);
        }
        logger.debug("1");
        try {
            Object owner = null;
            Map<String, Field> fields = collectFields(WebView.class);
            Field mContextField = fields.get("mContext");
            // Once the WebView's own context is replaced, the original handler is put back,
            // removing the list-box proxy.
            if (mContextField != null) {
                mContextField.setAccessible(true);
                mContextField.set(this, activity);
                if (privateHandlerField != null && privateHandlerOwner != null && originalHandler != null) {
                    privateHandlerField.set(privateHandlerOwner, originalHandler);
                }
            }
            // The first field named mProvider or mPrivateHandler picks the owner (the provider or
            // this view). The break after it means only one owner is processed.
            for (Field f : fields.values()) {
                if (f.getName().equals("mProvider")) {
                    f.setAccessible(true);
                    owner = f.get(this);
                } else if (f.getName().equals("mPrivateHandler")) {
                    owner = this;
                }
                if (owner == null) {
                    continue;
                }

                Map<String, Field> cfields = collectFields(owner.getClass());
                mContextField = cfields.get("mContext");
                if (mContextField != null) {
                    mContextField.setAccessible(true);
                    mContextField.set(owner, activity);
                    if (privateHandlerOwner != null && originalHandler != null) {
                        privateHandlerField.set(privateHandlerOwner, originalHandler);
                    }
                }
                // The core object's own mContext is also replaced, when both the core and that
                // field exist.
                Field mWebViewCore = cfields.get("mWebViewCore");
                if (mWebViewCore != null) {
                    mWebViewCore.setAccessible(true);
                    Object core = mWebViewCore.get(owner);
                    if (core != null) {
                        Map<String, Field> coreFields = collectFields(core.getClass());
                        Field ctx = coreFields.get("mContext");
                        if (ctx != null) {
                            ctx.setAccessible(true);
                            ctx.set(core, activity);
                        }
                    }
                }
                break;
            }
            logger.debug("4");
        } catch (Throwable e) {
            logger.error("ERROR", e);
        }
    }

    /**
     * Replaces Context-valued fields with ctx, searching the object graph. With a prefix it skips
     * null values and already visited classes, recurses with the same prefix into values whose
     * class text lacks the prefix, and handles values whose class contains it: Context values are
     * replaced, others are recursed into with a null prefix. With a null prefix only the fields of
     * that one object are scanned and Context fields set, with no further recursion. Visited
     * tracking is by class, so a second object of an already seen class is skipped.
     */
    public static void propagateContext(String prefix, Object o, Context ctx, HashSet<Class<?>> aMarked) throws IllegalAccessException {
        Class<?> cls = o.getClass();
        logger.debug("setting context 1 " + cls.getCanonicalName());
        // The class is marked before its fields are read so that reference cycles back to it stop
        // the recursion.
        aMarked.add(cls);

        for (Field f : collectFields(cls).values()) {
            logger.debug("field " + f.getName());
            f.setAccessible(true);
            Object field = f.get(o);
            if (prefix != null) {
                if (field == null || field.getClass() == null || aMarked.contains(field.getClass())) {
                    continue;
                }
                if (!field.getClass().toString().contains(prefix)) {
                    propagateContext(prefix, field, ctx, aMarked);
                    continue;
                }
            }
            if (field instanceof Context) {
                logger.debug("setting context " + f.getName());
                f.set(o, ctx);
            } else if (prefix != null) {
                propagateContext(null, field, ctx, aMarked);
            }
        }
    }

}
