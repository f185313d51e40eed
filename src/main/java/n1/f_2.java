/*
 * Creates engine objects and keeps each one in a list; the first is built and started directly,
 * and later ones are spawned from it. The constructor initialises the loader with the application
 * context only when its flag a shows it has not yet run.
 */
package n1;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.ArrayList;
import java.util.List;

public final class f_2 {

  public final ArrayList a = new ArrayList<>();

  public f_2(m1.c_2 context, String[] args) {
    q1.c_2 loader = (q1.c_2) A0.b_2.T().i;
    if (!loader.a) {
      loader.b(context.getApplicationContext());
      loader.a(context.getApplicationContext(), args);
    }
  }

  public c_2 a(e params) {
    final m1.c_2 context = params.a;
    o1.a_2 dartEntrypoint = params.b;
    final String initialRoute = params.c;
    final List dartEntrypointArgs = params.d;
    final io.flutter.plugin.platform.i_2 platformViewsController = new io.flutter.plugin.platform.i_2();
    final boolean registerPlugins = params.e;
    boolean waitForRestart = params.f;
    // Without an entrypoint, the default uses the loader's d.c with the function name main. If the
    // loader is not initialised, this throws AssertionError instead.
    if (dartEntrypoint == null) {
      q1.c_2 loader = (q1.c_2) A0.b_2.T().i;
      if (!loader.a) {
        throw new AssertionError("DartEntrypoints can only be created once a FlutterEngine is created.");
      }
      final o1.a_2 defaultEntrypoint = new o1.a_2((String) loader.d.c, "main");
      dartEntrypoint = defaultEntrypoint;
    }
    c_2 engine;
    ArrayList engines = this.a;
    if (engines.size() == 0) {
      final c_2 created = new c_2(context, null, platformViewsController, registerPlugins, waitForRestart);
      engine = created;
      if (initialRoute != null) {
        engine.i.a.d("setInitialRoute", initialRoute, null);
      }
      engine.c.e(dartEntrypoint, dartEntrypointArgs);
    } else {
      // Spawning always uses the first engine in the list, so a third call spawns from engine 0,
      // not engine 1. In this path the route and arguments go into spawn instead of the
      // setInitialRoute message and the separate start call.
      c_2 firstEngine = (c_2) engines.get(0);
      if (!firstEngine.a.isAttached()) {
        throw new IllegalStateException("Spawn can only be called on a fully constructed FlutterEngine");
      }
      final long engineId = c_2.x;
      final o1.a_2 entrypoint = dartEntrypoint;
      final String entrypointName = entrypoint.c;
      final String entrypointLibrary = entrypoint.b;
      final FlutterJNI flutterJNI = firstEngine.a.spawn(entrypointName, entrypointLibrary, initialRoute, dartEntrypointArgs, engineId);
      final c_2 spawned = new c_2(context, flutterJNI, platformViewsController, registerPlugins, waitForRestart);
      engine = spawned;
    }
    engines.add(engine);
    final c_2 newEngine = engine;
    final d_2 destructionListener = new d_2(this, newEngine);
    engine.u.add(destructionListener);
    return engine;
  }
}
