package n1;

import android.util.SparseArray;

import java.util.HashSet;

/** Notifies the engine's lifecycle listeners, then removes every remaining entry from both platform controllers. */
public final class a_2 implements b_2 {

  public final c_2 a;

  public a_2(c_2 engine) {
    this.a = engine;
  }

  @Override
  public void b() {}

  @Override
  public void a() {
    final c_2 engine = this.a;
    // Listeners run first, while both controllers still hold their entries.
    for (b_2 listener : (HashSet<b_2>) engine.u) {
      listener.a();
    }
    // Each removal shrinks the map, so keep taking the first key until it is empty.
    while (true) {
      io.flutter.plugin.platform.i_2 controller = engine.s;
      SparseArray entries = controller.k;
      if (entries.size() <= 0) {
        break;
      }
      int key = entries.keyAt(0);
      controller.u.l(key);
    }
    // The second controller is drained the same way; the loop ends only once removal empties g.
    while (true) {
      io.flutter.plugin.platform.h_2 otherController = engine.t;
      SparseArray otherEntries = otherController.g;
      if (otherEntries.size() <= 0) {
        break;
      }
      int key = otherEntries.keyAt(0);
      otherController.m.l(key);
    }
    engine.k.d = null;
  }
}
