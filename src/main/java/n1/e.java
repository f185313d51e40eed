/*
 * Holds the parameters read by f_2.a; flags e and f default to true and false.
 */
package n1;

import java.util.List;

public final class e {

  public final m1.c_2 a;

  public o1.a_2 b;
  public List d;
  public String c;
  public boolean e = true;
  public boolean f = false;

  public e(m1.c_2 context) {
    this.a = context;
  }
}
