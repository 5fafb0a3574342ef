package b.b.a.b.e.c;

final class w8 implements t7 {
  @Override
  public final v7 a() {throw new NoSuchMethodError();}

  @Override
  public final int b() {throw new NoSuchMethodError();}

  @Override
  public final boolean c() {throw new NoSuchMethodError();}
}
