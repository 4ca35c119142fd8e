/*
 * Sorts the given migration classes by Migration major then minor, builds each through its
 * no-argument constructor and invokes its Patch methods in ascending version on the shared
 * connection; every class must carry Migration.
 */
package org.cyberix.portal.management.database.migration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Applies the patches of {@link Migration} classes to a database, ordered by major, minor and
 * patch version.
 */
public final class MigrationRunner {

	private MigrationRunner() {
	}

	public static void apply(Connection conn, Class<?>... migrations) throws SQLException, ReflectiveOperationException {
		// Sorts a copy, so the caller's array keeps its order.
		Class<?>[] ordered = migrations.clone();
		Arrays.sort(ordered, Comparator.comparingInt((Class<?> c) -> c.getAnnotation(Migration.class).major())
				.thenComparingInt(c -> c.getAnnotation(Migration.class).minor()));
		for (Class<?> migration : ordered) {
			Object instance = migration.getDeclaredConstructor().newInstance();
			// getMethods lists public methods only, inherited ones included, so a non-public Patch
			// method is never run.
			Method[] patches = Arrays.stream(migration.getMethods())
					.filter(m -> m.isAnnotationPresent(Patch.class))
					.sorted(Comparator.comparingInt(m -> m.getAnnotation(Patch.class).version()))
					.toArray(Method[]::new);
			for (Method patch : patches) {
				try {
					patch.invoke(instance, conn);
				} catch (InvocationTargetException e) {
					// An SQLException thrown inside a patch is unwrapped and rethrown as is; other
					// failures stay wrapped.
					if (e.getCause() instanceof SQLException) {
						throw (SQLException) e.getCause();
					}
					throw e;
				}
			}
		}
	}
}
