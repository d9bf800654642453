/*
 * Sustituto de jtwain.dll y del driver TWAIN (un escaner), para correr el
 * servidor sin Windows ni escaner. No es TWAIN: solo tiene los metodos nativos
 * de LectorTwain que el servidor llama.
 *
 * Las fuentes se nombran en la variable de entorno JTWAIN_FUENTES, separadas
 * por ';'. Sin la variable no hay drivers TWAIN. adquirir() escribe en un
 * archivo temporal una imagen BMP de 8 bits en grises: una rampa de izquierda
 * a derecha, con el brillo y el contraste negociados.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Unidades de LectorTwain: INCHES, CENTIMETERS, PICAS, POINTS, TWIPS; PIXELS va aparte */
static const double porPulgada[] = {1.0, 2.54, 6.0, 72.0, 1440.0};

static char fuente[256];
static int abierta;
static int unidades;
static double resolucion;
static double marco[4];   /* izquierda, arriba, derecha, abajo, en pulgadas */
static double brillo;
static double contraste;
static int ocultarUI;

static int esFuente(const char *nombre) {
	const char *lista = getenv("JTWAIN_FUENTES");
	char copia[4096];
	snprintf(copia, sizeof copia, "%s", lista ? lista : "");
	for (char *s = strtok(copia, ";"); s != NULL; s = strtok(NULL, ";"))
		if (strcmp(s, nombre) == 0)
			return 1;
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_TorraVio_twain_LectorTwain_isTwainDisp(JNIEnv *env, jobject obj) {
	return getenv("JTWAIN_FUENTES") != NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_TorraVio_twain_LectorTwain_getFuentesDisp(JNIEnv *env, jobject obj) {
	const char *lista = getenv("JTWAIN_FUENTES");
	char copia[4096];
	char *nombres[256];
	int cuantos = 0;
	if (lista == NULL)
		return NULL;
	snprintf(copia, sizeof copia, "%s", lista);
	for (char *s = strtok(copia, ";"); s != NULL && cuantos < 256; s = strtok(NULL, ";"))
		nombres[cuantos++] = s;
	jobjectArray fuentes = (*env)->NewObjectArray(env, cuantos, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < cuantos; i++)
		(*env)->SetObjectArrayElement(env, fuentes, i, (*env)->NewStringUTF(env, nombres[i]));
	return fuentes;
}

JNIEXPORT jint JNICALL Java_com_TorraVio_twain_LectorTwain_setAbrirFuente(JNIEnv *env, jobject obj, jstring nombre) {
	const char *n = (*env)->GetStringUTFChars(env, nombre, NULL);
	int existe = esFuente(n);
	if (existe) {
		snprintf(fuente, sizeof fuente, "%s", n);
		abierta = 1;
		unidades = 0;
		resolucion = 75;
		marco[0] = 0; marco[1] = 0; marco[2] = 8.5; marco[3] = 11;
		brillo = 0;
		contraste = 0;
		ocultarUI = 0;
	}
	(*env)->ReleaseStringUTFChars(env, nombre, n);
	return existe;
}

JNIEXPORT jint JNICALL Java_com_TorraVio_twain_LectorTwain_setResolucion(JNIEnv *env, jobject obj, jdouble res) {
	if (!abierta || res <= 0)
		return 0;
	resolucion = res;
	return 1;
}

JNIEXPORT jint JNICALL Java_com_TorraVio_twain_LectorTwain_setUnidades(JNIEnv *env, jobject obj, jint unidad) {
	if (!abierta || unidad < 0 || unidad > 5)
		return 0;
	unidades = unidad;
	return 1;
}

JNIEXPORT jint JNICALL Java_com_TorraVio_twain_LectorTwain_setTamano(JNIEnv *env, jobject obj,
		jdouble izq, jdouble arr, jdouble der, jdouble aba) {
	if (!abierta || der <= izq || aba <= arr)
		return 0;
	double escala = unidades == 5 ? resolucion : porPulgada[unidades];
	marco[0] = izq / escala; marco[1] = arr / escala;
	marco[2] = der / escala; marco[3] = aba / escala;
	return 1;
}

JNIEXPORT jint JNICALL Java_com_TorraVio_twain_LectorTwain_setBrillo(JNIEnv *env, jobject obj, jdouble valor) {
	if (!abierta || valor < -1000 || valor > 1000)
		return 0;
	brillo = valor;
	return 1;
}

JNIEXPORT jint JNICALL Java_com_TorraVio_twain_LectorTwain_setContraste(JNIEnv *env, jobject obj, jdouble valor) {
	if (!abierta || valor < -1000 || valor > 1000)
		return 0;
	contraste = valor;
	return 1;
}

JNIEXPORT void JNICALL Java_com_TorraVio_twain_LectorTwain_setOcultarUI(JNIEnv *env, jobject obj, jint estado) {
	if (abierta)
		ocultarUI = estado;
}

JNIEXPORT jint JNICALL Java_com_TorraVio_twain_LectorTwain_getOcultarUI(JNIEnv *env, jobject obj) {
	return abierta ? ocultarUI : 0;
}

static void escribir(FILE *f, unsigned int valor, int bytes) {
	for (int i = 0; i < bytes; i++)
		fputc((valor >> (8 * i)) & 0xFF, f);
}

JNIEXPORT jstring JNICALL Java_com_TorraVio_twain_LectorTwain_adquirir__Ljava_lang_String_2I(JNIEnv *env, jobject obj,
		jstring nombre, jint fmt) {
	const char *n = (*env)->GetStringUTFChars(env, nombre, NULL);
	int esLaAbierta = abierta && strcmp(n, fuente) == 0;
	(*env)->ReleaseStringUTFChars(env, nombre, n);
	if (!esLaAbierta)
		return NULL;

	char ruta[] = "/tmp/jtwainXXXXXX";
	int fd = mkstemp(ruta);
	if (fd < 0)
		return NULL;
	FILE *f = fdopen(fd, "wb");
	int ancho = (int) lround((marco[2] - marco[0]) * resolucion);
	int alto = (int) lround((marco[3] - marco[1]) * resolucion);
	if (ancho < 1) ancho = 1;
	if (alto < 1) alto = 1;
	int fila = (ancho + 3) & ~3;
	unsigned int datos = 54 + 256 * 4;

	/* cabecera de archivo y BITMAPINFOHEADER */
	fputs("BM", f);
	escribir(f, datos + fila * alto, 4);
	escribir(f, 0, 4);
	escribir(f, datos, 4);
	escribir(f, 40, 4);
	escribir(f, ancho, 4);
	escribir(f, alto, 4);
	escribir(f, 1, 2);
	escribir(f, 8, 2);
	escribir(f, 0, 4);
	escribir(f, fila * alto, 4);
	escribir(f, (unsigned int) lround(resolucion / 0.0254), 4);
	escribir(f, (unsigned int) lround(resolucion / 0.0254), 4);
	escribir(f, 256, 4);
	escribir(f, 0, 4);
	for (int i = 0; i < 256; i++)
		escribir(f, i * 0x010101, 4);

	for (int y = 0; y < alto; y++) {
		for (int x = 0; x < fila; x++) {
			double v = ancho > 1 ? 255.0 * x / (ancho - 1) : 0;
			v = (v + brillo * 255 / 1000 - 127.5) * (1 + contraste / 1000) + 127.5;
			fputc(x >= ancho ? 0 : v < 0 ? 0 : v > 255 ? 255 : (int) v, f);
		}
	}
	fclose(f);
	abierta = 0;
	return (*env)->NewStringUTF(env, ruta);
}
