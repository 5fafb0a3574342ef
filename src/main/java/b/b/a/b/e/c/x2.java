package b.b.a.b.e.c;

final class x2 implements r6 {

  static final r6 a = new x2();

  private x2() {
  }
}
