/*
 * Sets up four Callable suppliers, each returning a lazily created instance from its own holder
 * class, and hands them to static methods of c.a.l.a_2 during class initialization. The result of
 * one of those calls is stored in field a, and a() passes that stored value through c.a.l.a_2.k on
 * every call.
 */
package c.a.m;

import c.a.k.e.j;
import c.a.k.e.k;

import java.util.concurrent.Callable;

public final class a_2 {
	static final c.a.f_2 a;

	static {
		// The order of these registrations, with k.d() between them, is fixed by the class
		// initializer and runs exactly once per class loader.
		c.a.l.a_2.h(new h_2());
		a = c.a.l.a_2.e(new b_2());
		c.a.l.a_2.f(new c_2());
		k.d();
		c.a.l.a_2.g(new f_2());
	}

	public static c.a.f_2 a() {
		return c.a.l.a_2.k(a);
	}

	final static class b_2 implements Callable<c.a.f_2> {
		@Override
		public c.a.f_2 call() {
			return a_3.a;
		}
	}

	final static class h_2 implements Callable<c.a.f_2> {
		@Override
		public c.a.f_2 call() {
			return g_2.a;
		}
	}

	final static class c_2 implements Callable<c.a.f_2> {
		@Override
		public c.a.f_2 call() {
			return d_2.a;
		}
	}

	final static class f_2 implements Callable<c.a.f_2> {
		@Override
		public c.a.f_2 call() {
			return e_2.a;
		}
	}

	// each instance is created lazily when its holder class is first used
	final static class a_3 {
		static final c.a.f_2 a;

		static {
			a = new c.a.k.e.b_2();
		}
	}

	final static class g_2 {
		static final c.a.f_2 a;

		static {
			a = new j();
		}
	}

	final static class d_2 {
		static final c.a.f_2 a;

		static {
			a = new c.a.k.e.c_2();
		}
	}

	final static class e_2 {
		static final c.a.f_2 a;

		static {
			a = new c.a.k.e.d_2();
		}
	}
}
