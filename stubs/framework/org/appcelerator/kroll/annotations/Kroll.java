// Stand-in for the app framework's Kroll annotations (the framework is not served by any
// registry): only the ones this module uses, kept at run time for the framework's binding.
package org.appcelerator.kroll.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Kroll {
	@Retention(RetentionPolicy.RUNTIME)
	public @interface module {
		/**
		 * Only name and id are defined; the real annotation also has parentModule and more.
		 */
		String name() default "";
		String id() default "";
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface onAppCreate {}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface method {}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface getProperty {}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface setProperty {}
}
