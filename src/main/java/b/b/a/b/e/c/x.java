package b.b.a.b.e.c;

public final class x {
  private static final int[] a = { 1, 2 };

  public static int[] a() {
    return a.clone();
  }
}
