/*
 * Exposes the package-scoped C2D_MESSAGE permission name as a constant.
 */
package ws.evvirex.loyalty;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="ws.evvirex.chinainbox.loyalty.permission.C2D_MESSAGE";
  }
}
