/* Stand-in for xUtils 2's ViewUtils (not served by Maven Central), written from the callers. */
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Fills @ViewInject fields and binds @OnClick / @OnCompoundButtonCheckedChange methods by
 * reflection, for the target's class and its superclasses up to the framework classes. Ids that
 * the layout lacks leave the field null and bind nothing.
 */
public class ViewUtils {

    public static void inject(Activity activity) {
        inject(activity, activity.getWindow().getDecorView());
    }

    /**
     * target holds the annotations (a fragment, a view holder...); root holds the views.
     */
    public static void inject(Object target, View root) {
        for (Class<?> c = target.getClass(); c != null && !isFramework(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject vi = field.getAnnotation(ViewInject.class);
                if (vi != null) {
                    try {
                        field.setAccessible(true);
                        field.set(target, root.findViewById(vi.value()));
                    } catch (Exception e) {
                        LogUtils.e(c.getName() + "." + field.getName(), e);
                    }
                }
            }
            // Only @OnClick and @OnCompoundButtonCheckedChange methods are bound in this stub;
            // xUtils 2 also binds its other event annotations, such as @OnLongClick and
            // @OnItemClick, which are ignored here.
            for (final Method method : c.getDeclaredMethods()) {
                final Object t = target;
                OnClick click = method.getAnnotation(OnClick.class);
                if (click != null) {
                    method.setAccessible(true);
                    for (int id : click.value()) {
                        View v = root.findViewById(id);
                        if (v != null) {
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    invoke(method, t, view);
                                }
                            });
                        }
                    }
                }
                OnCompoundButtonCheckedChange checked = method.getAnnotation(OnCompoundButtonCheckedChange.class);
                if (checked != null) {
                    method.setAccessible(true);
                    for (int id : checked.value()) {
                        View v = root.findViewById(id);
                        if (v instanceof CompoundButton) {
                            ((CompoundButton) v).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    invoke(method, t, buttonView, isChecked);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    private static boolean isFramework(Class<?> c) {
        String name = c.getName();
        return name.startsWith("android.") || name.startsWith("java.") || name.startsWith("javax.");
    }

    /**
     * An exception thrown by the handler reaches the caller of the listener unchanged.
     */
    private static void invoke(Method method, Object target, Object... args) {
        try {
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
