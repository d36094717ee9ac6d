package welroren.secsignersigg;

/**
 * Holds the engine of this process, registered when it is built, for the checks that run
 * without a reference to it (LicenceCheck, Licence).
 */
final class EngineRegistry {

	/**
	 * One engine per process; a later register replaces it.
	 */
	private static AppletEngine engine;

	private EngineRegistry() {
	}

	static synchronized void register(AppletEngine e) {
		engine = e;
	}

	/** Removes the engine if it is the registered one. */
	static synchronized void unregister(AppletEngine e) {
		// Only the registered engine removes itself, so an engine replaced by a later register
		// cannot unregister its successor.
		if (engine == e) {
			engine = null;
		}
	}

	/** @return the registered engine, or null */
	static synchronized AppletEngine getEngine() {
		return engine;
	}
}
