package b.b.a.b.e.c;

final class x5 {

  x5() {
  }
}
