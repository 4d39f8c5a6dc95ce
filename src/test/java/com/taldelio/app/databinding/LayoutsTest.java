/*
 * Inflates every layout file under src/main/res/layout through one themed inflater, then finds
 * every generated Binding class on the classpath and calls its static inflate through reflection.
 * Both passes add failures as text to one shared list instead of stopping at the first, so the
 * single assertion at the end reports every broken layout and binding together. bindingClassNames
 * supplies the second pass by listing class files in the package's directories.
 */
package com.taldelio.app.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.viewbinding.ViewBinding;

import com.taldelio.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Every layout of src/main/res inflates with the app's theme, and every binding class of this
 * package inflates its layout and finds each view it names, of the type it names.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflatesAndEveryBindingFindsItsViews() throws Exception {
        // Wrapping the application in the app's theme lets attributes that layouts take from the
        // theme resolve as they would inside an activity.
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_TaldeLio);
        LayoutInflater inflater = LayoutInflater.from(themed);
        List<String> failures = new ArrayList<>();

        // The path is relative to the working directory, so the test must run from the module
        // root; a missing directory gives null, which fails the assertion below instead of the
        // loop.
        String[] layouts = new File("src/main/res/layout").list();
        assertTrue(layouts != null && layouts.length > 0);
        for (String file : layouts) {
            // "activity_main.xml" becomes "activity_main", the resource name that getIdentifier
            // looks up; an id of 0 means no such layout and is recorded by the assertion inside
            // the try.
            String name = file.replace(".xml", "");
            int id = themed.getResources().getIdentifier(name, "layout", themed.getPackageName());
            try {
                assertNotEquals(0, id);
                // A fresh FrameLayout parent gives the root its layout params, and false keeps it
                // unattached.
                inflater.inflate(id, new FrameLayout(themed), false);
            } catch (Throwable e) {
                failures.add("layout " + name + ": " + e);
            }
        }

        Set<String> bindings = bindingClassNames();
        // The floor of 30 keeps a scan that finds few or no classes from letting the loop below
        // pass with nothing checked.
        assertTrue(bindings.size() > 30);
        for (String className : bindings) {
            try {
                Class<?> binding = Class.forName(className);
                Object bound = binding.getMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class)
                        .invoke(null, inflater, new FrameLayout(themed), false);
                assertTrue(((ViewBinding) bound).getRoot() != null);
            } catch (InvocationTargetException e) {
                // Reflection wraps whatever inflate threw, so the cause is reported; it carries
                // the real message, such as a view missing from the layout.
                failures.add(className + ": " + e.getCause());
            } catch (Throwable e) {
                failures.add(className + ": " + e);
            }
        }

        // The message holds one failure per line, and comparing with an empty list passes only
        // when both loops recorded nothing.
        assertEquals(String.join("\n", failures), Collections.emptyList(), failures);
    }

    /** The binding classes of com.taldelio.app.databinding, each once. */
    private Set<String> bindingClassNames() throws Exception {
        // A TreeSet keeps each name once when the package appears in several classpath roots, and
        // sorts the names.
        Set<String> names = new TreeSet<>();
        for (URL url : Collections.list(getClass().getClassLoader().getResources("com/taldelio/app/databinding"))) {
            // new File(URI) takes only file: URLs; list() gives null when the path is not a
            // directory, which the next line turns into an empty loop.
            String[] files = new File(url.toURI()).list();
            for (String file : files == null ? new String[0] : files) {
                // Names containing "$" are nested or anonymous classes, so only top-level classes
                // ending in Binding are kept.
                if (file.endsWith("Binding.class") && !file.contains("$")) {
                    names.add("com.taldelio.app.databinding." + file.replace(".class", ""));
                }
            }
        }
        return names;
    }
}
