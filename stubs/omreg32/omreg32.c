/*
 * Stand-in for omreg32, the Windows host's native library behind
 * tools.install.engines.OMARegistry. The real library belongs to Windows and
 * cannot be had here; this one lets OMARegistry's callers run elsewhere.
 *
 * Registry: keys and values live in memory for the life of the process.
 * Root codes 0-5 are OMARegistry's HKEY_ constants; any other key argument
 * is a handle given out here, 0 meaning failure. Paths are backslash
 * separated and case is ignored. The keys Windows always has are there from
 * the start. Services: a table of installed services and their SERVICE_
 * states. Files, environment and commands go to this machine. Calls that
 * return an int give non-zero on success.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

#define REG_SZ 1
#define REG_EXPAND_SZ 2
#define REG_DWORD 4
#define ROOTS 6
#define FIRST_HANDLE 16
#define SERVICE_STOPPED 1
#define SERVICE_RUNNING 4

typedef struct Value {
	char *name;
	int type;
	char *str;
	jint num;
	struct Value *next;
} Value;

typedef struct Key {
	char *name;
	struct Key *parent, *child, *next;
	Value *values;
} Key;

typedef struct Service {
	char *name;
	int state;
	struct Service *next;
} Service;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Key roots[ROOTS];
static int started = 0;
static Key **handles = NULL;
static int nhandles = 0;
static Service *services = NULL;

static Key *child(Key *k, const char *name, size_t len, int create)
{
	Key *c;
	for (c = k->child; c; c = c->next)
		if (strlen(c->name) == len && strncasecmp(c->name, name, len) == 0)
			return c;
	if (!create)
		return NULL;
	c = calloc(1, sizeof(Key));
	c->name = strndup(name, len);
	c->parent = k;
	c->next = k->child;
	k->child = c;
	return c;
}

/* The key below k at the backslash separated path; "" is k itself. */
static Key *walk(Key *k, const char *path, int create)
{
	while (k && *path) {
		size_t len = strcspn(path, "\\");
		if (len > 0)
			k = child(k, path, len, create);
		path += len;
		if (*path)
			path++;
	}
	return k;
}

static Key *key_of(jint key)
{
	if (!started) {
		started = 1;
		walk(&roots[4], "SOFTWARE", 1);
		walk(&roots[4], "SYSTEM", 1);
		walk(&roots[2], "Software", 1);
	}
	if (key >= 0 && key < ROOTS)
		return &roots[key];
	if (key >= FIRST_HANDLE && key - FIRST_HANDLE < nhandles)
		return handles[key - FIRST_HANDLE];
	return NULL;
}

static jint new_handle(Key *k)
{
	int i;
	if (!k)
		return 0;
	for (i = 0; i < nhandles && handles[i]; i++)
		;
	if (i == nhandles) {
		handles = realloc(handles, (nhandles + 16) * sizeof(Key *));
		memset(handles + nhandles, 0, 16 * sizeof(Key *));
		nhandles += 16;
	}
	handles[i] = k;
	return i + FIRST_HANDLE;
}

static Value *value_of(Key *k, const char *name)
{
	Value *v;
	for (v = k ? k->values : NULL; v; v = v->next)
		if (strcasecmp(v->name, name) == 0)
			return v;
	return NULL;
}

static void set_value(jint key, const char *name, int type, const char *str, jint num)
{
	Key *k = key_of(key);
	Value *v = value_of(k, name);
	if (!k)
		return;
	if (!v) {
		v = calloc(1, sizeof(Value));
		v->name = strdup(name);
		v->next = k->values;
		k->values = v;
	}
	free(v->str);
	v->type = type;
	v->str = str ? strdup(str) : NULL;
	v->num = num;
}

static Service *service_of(const char *name)
{
	Service *s;
	for (s = services; s; s = s->next)
		if (strcasecmp(s->name, name) == 0)
			return s;
	return NULL;
}

#define FN(type, name) JNIEXPORT type JNICALL Java_tools_install_engines_OMARegistry_##name
#define IN(js) (*env)->GetStringUTFChars(env, js, NULL)
#define OUT(js, s) (*env)->ReleaseStringUTFChars(env, js, s)
#define NEW(s) (*env)->NewStringUTF(env, s)
#define LOCK pthread_mutex_lock(&lock)
#define UNLOCK pthread_mutex_unlock(&lock)

static jint open_key(JNIEnv *env, jint key, jstring path, int create)
{
	const char *p = IN(path);
	jint h;
	LOCK;
	h = new_handle(walk(key_of(key), p, create));
	UNLOCK;
	OUT(path, p);
	return h;
}

FN(jint, RegOpenKey)(JNIEnv *env, jobject self, jint key, jstring path)
{
	return open_key(env, key, path, 0);
}

FN(jint, RegCreateKey)(JNIEnv *env, jobject self, jint key, jstring path)
{
	return open_key(env, key, path, 1);
}

FN(void, RegCloseKey)(JNIEnv *env, jobject self, jint key)
{
	LOCK;
	if (key >= FIRST_HANDLE && key - FIRST_HANDLE < nhandles)
		handles[key - FIRST_HANDLE] = NULL;
	UNLOCK;
}

/* Takes the key and its subkeys out of the tree; open handles on them stay usable. */
FN(jint, RegDeleteKey)(JNIEnv *env, jobject self, jint key, jstring path)
{
	const char *p = IN(path);
	Key *k, **link;
	jint done = 0;
	LOCK;
	k = walk(key_of(key), p, 0);
	if (k && k->parent) {
		for (link = &k->parent->child; *link != k; link = &(*link)->next)
			;
		*link = k->next;
		done = 1;
	}
	UNLOCK;
	OUT(path, p);
	return done;
}

/* A copy of the value, its string to be freed; type 0 when the value is missing. */
static Value query(JNIEnv *env, jint key, jstring name)
{
	const char *n = IN(name);
	Value *v, copy = {0};
	LOCK;
	v = value_of(key_of(key), n);
	if (v) {
		copy = *v;
		copy.str = v->str ? strdup(v->str) : NULL;
	}
	UNLOCK;
	OUT(name, n);
	return copy;
}

FN(jint, RegQueryValueType)(JNIEnv *env, jobject self, jint key, jstring name)
{
	Value v = query(env, key, name);
	free(v.str);
	return v.type;
}

FN(jint, RegQueryIntValue)(JNIEnv *env, jobject self, jint key, jstring name)
{
	Value v = query(env, key, name);
	free(v.str);
	return v.type == REG_DWORD ? v.num : 0;
}

/* null when the value is missing or is not a string */
FN(jstring, RegQueryStringValue)(JNIEnv *env, jobject self, jint key, jstring name)
{
	Value v = query(env, key, name);
	jstring result = v.str ? NEW(v.str) : NULL;
	free(v.str);
	return result;
}

FN(void, RegSetIntValue)(JNIEnv *env, jobject self, jint key, jstring name, jint num)
{
	const char *n = IN(name);
	LOCK;
	set_value(key, n, REG_DWORD, NULL, num);
	UNLOCK;
	OUT(name, n);
}

static void set_string(JNIEnv *env, jint key, jstring name, jstring data, int type)
{
	const char *n = IN(name), *d = IN(data);
	LOCK;
	set_value(key, n, type, d, 0);
	UNLOCK;
	OUT(name, n);
	OUT(data, d);
}

FN(void, RegSetStringValue)(JNIEnv *env, jobject self, jint key, jstring name, jstring data)
{
	set_string(env, key, name, data, REG_SZ);
}

FN(void, RegSetExpandedStringValue)(JNIEnv *env, jobject self, jint key, jstring name, jstring data)
{
	set_string(env, key, name, data, REG_EXPAND_SZ);
}

FN(void, RegDeleteValue)(JNIEnv *env, jobject self, jint key, jstring name)
{
	const char *n = IN(name);
	Key *k;
	Value **link;
	LOCK;
	k = key_of(key);
	for (link = k ? &k->values : NULL; link && *link; link = &(*link)->next)
		if (strcasecmp((*link)->name, n) == 0) {
			*link = (*link)->next;
			break;
		}
	UNLOCK;
	OUT(name, n);
}

/* This file system has no short names: a name is its own short name. */
FN(jstring, GetShortName)(JNIEnv *env, jobject self, jstring name)
{
	return name;
}

/* Nothing is deleted or moved at a reboot here; the request is taken. */
FN(jint, MarkFileForDelete)(JNIEnv *env, jobject self, jstring file)
{
	return 1;
}

FN(jint, MoveFileUponReboot)(JNIEnv *env, jobject self, jstring from, jstring to)
{
	return 1;
}

FN(jstring, GetWindowsDir)(JNIEnv *env, jobject self)
{
	const char *dir = getenv("windir");
	return NEW(dir ? dir : "");
}

/* Files here carry no version resource. */
FN(jstring, GetFileVersion)(JNIEnv *env, jobject self, jstring file)
{
	return NEW("");
}

FN(jstring, GetProfilesDirectory)(JNIEnv *env, jobject self)
{
	return NEW("");
}

FN(jstring, GetFolderPath)(JNIEnv *env, jobject self, jint folder)
{
	return NEW("");
}

/* The shortcut is a symbolic link to the executable; the command line is not kept. */
FN(jint, CreateLink)(JNIEnv *env, jobject self, jstring link, jstring exe, jstring cmd)
{
	const char *l = IN(link), *e = IN(exe);
	jint done = symlink(e, l) == 0;
	OUT(link, l);
	OUT(exe, e);
	return done;
}

FN(jint, ExecuteSilentCommand)(JNIEnv *env, jobject self, jstring command)
{
	const char *c = IN(command);
	int status = system(c);
	OUT(command, c);
	return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

FN(jint, MakeFileWritable)(JNIEnv *env, jobject self, jstring file)
{
	const char *f = IN(file);
	struct stat st;
	jint done = stat(f, &st) == 0 && chmod(f, st.st_mode | S_IWUSR) == 0;
	OUT(file, f);
	return done;
}

/* "" for a variable that is not set */
FN(jstring, GetEnv)(JNIEnv *env, jobject self, jstring name)
{
	const char *n = IN(name);
	const char *value = getenv(n);
	OUT(name, n);
	return NEW(value ? value : "");
}

FN(jboolean, NTIsTerminalServicesEnabled)(JNIEnv *env, jobject self)
{
	return JNI_FALSE;
}

FN(jint, NTGetMajorVersion)(JNIEnv *env, jobject self)
{
	return 10;
}

/* An installed service starts stopped; installing it again succeeds only when skipped. */
FN(jint, InstallService)(JNIEnv *env, jobject self, jstring machine, jstring name, jstring display, jboolean skipIfExisting)
{
	const char *n = IN(name);
	Service *s;
	jint done;
	LOCK;
	done = service_of(n) ? skipIfExisting : 1;
	if (!service_of(n)) {
		s = calloc(1, sizeof(Service));
		s->name = strdup(n);
		s->state = SERVICE_STOPPED;
		s->next = services;
		services = s;
	}
	UNLOCK;
	OUT(name, n);
	return done;
}

static jint set_state(JNIEnv *env, jstring name, int state)
{
	const char *n = IN(name);
	Service *s;
	LOCK;
	s = service_of(n);
	if (s)
		s->state = state;
	UNLOCK;
	OUT(name, n);
	return s != NULL;
}

FN(jint, StartService)(JNIEnv *env, jobject self, jstring machine, jstring name, jboolean rebootIfDelayed)
{
	return set_state(env, name, SERVICE_RUNNING);
}

FN(jint, StopService)(JNIEnv *env, jobject self, jstring machine, jstring name, jboolean rebootIfDelayed, jboolean immediate)
{
	return set_state(env, name, SERVICE_STOPPED);
}

FN(jint, RemoveService)(JNIEnv *env, jobject self, jstring machine, jstring name, jboolean rebootIfDelayed)
{
	const char *n = IN(name);
	Service **link;
	jint done = 0;
	LOCK;
	for (link = &services; *link; link = &(*link)->next)
		if (strcasecmp((*link)->name, n) == 0) {
			*link = (*link)->next;
			done = 1;
			break;
		}
	UNLOCK;
	OUT(name, n);
	return done;
}

/* The SERVICE_ state, 0 for a service that is not installed */
FN(jint, GetServiceStatus)(JNIEnv *env, jobject self, jstring machine, jstring name, jboolean onlyNotExist)
{
	const char *n = IN(name);
	Service *s;
	jint state;
	LOCK;
	s = service_of(n);
	state = s ? s->state : 0;
	UNLOCK;
	OUT(name, n);
	return state;
}
