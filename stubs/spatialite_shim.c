/*
 * Stand-in for the Windows SpatiaLite libraries that the gtm tools load by name
 * (libspatialite-2.dll, libspatialite-4.dll). Built under both names into a folder that
 * LD_LIBRARY_PATH names, it hands the load on to Debian's mod_spatialite.
 */
#include <dlfcn.h>
#include <stddef.h>

typedef int (*spatialite_init)(void *db, char **error, const void *api);

int sqlite3_extension_init(void *db, char **error, const void *api)
{
	void *lib = dlopen("mod_spatialite.so", RTLD_NOW | RTLD_GLOBAL);
	spatialite_init init = lib ? (spatialite_init) dlsym(lib, "sqlite3_modspatialite_init") : NULL;
	return init ? init(db, error, api) : 1; /* SQLITE_ERROR */
}
