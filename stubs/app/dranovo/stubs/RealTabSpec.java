// The device's own TabHost.TabSpec, for tests: it goes with RealTabHost and shadows nothing, so the
// framework's TabSpec code builds the tab indicators. A test names it in @Config(shadows = ...).
package app.dranovo.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
