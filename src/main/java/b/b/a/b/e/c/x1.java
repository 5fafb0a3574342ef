package b.b.a.b.e.c;

final class x1 implements r6 {

  static final r6 a = new x1();

  private x1() {
  }
}
