package b.b.a.b.e.c;

final class w5 {
  w5() {}

  // Empty type, only used as a constructor parameter.
}
