package b.b.a.b.e.c;

interface w7 {
  boolean a(Class messageType);

  t7 b(Class messageType);
}
