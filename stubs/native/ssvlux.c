/*
 * REMPLAÇANT (stand-in) de la bibliothèque de l'API SESAM-Vitale pour Linux,
 * avec son serveur GALSS et un lecteur de cartes simulé. Ce n'est pas l'API réelle.
 *
 * Le lecteur simulé est branché sur le port COM que donne la variable
 * d'environnement SSV_LECTEUR_COM (ex. 3 pour COM3). Les lectures répondent 0
 * seulement quand [CANAL1] Index de /usr/local/galss/galss.ini désigne ce port.
 * Construit par Maven (gcc) dans target/native/libssvlux.so.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define GALSS_INI "/usr/local/galss/galss.ini"

/* Codes erreur de ce remplaçant */
#define ERR_SESSION_FERMEE 1
#define ERR_GALSS_ILLISIBLE 2
#define ERR_LECTEUR_ABSENT 3
#define ERR_ZONE_TROP_PETITE 4

static int sessions = 0;

/* Lit [CANAL1] Index dans galss.ini ; -1 si absent ou illisible */
static int lire_index_canal1(void) {
    FILE *f = fopen(GALSS_INI, "r");
    char ligne[512];
    int dans_canal1 = 0, index = -1;
    if (f == NULL)
        return -1;
    while (fgets(ligne, sizeof ligne, f) != NULL) {
        ligne[strcspn(ligne, "\r\n")] = 0;
        if (ligne[0] == '[')
            dans_canal1 = strcmp(ligne, "[CANAL1]") == 0;
        else if (dans_canal1 && strncmp(ligne, "Index=", 6) == 0)
            index = atoi(ligne + 6);
    }
    fclose(f);
    return index;
}

/* Vérifie que le lecteur simulé répond sur le port configuré */
static int lecteur_present(int *index) {
    const char *port = getenv("SSV_LECTEUR_COM");
    if (sessions <= 0)
        return ERR_SESSION_FERMEE;
    *index = lire_index_canal1();
    if (*index < 0)
        return ERR_GALSS_ILLISIBLE;
    if (port == NULL || atoi(port) != *index)
        return ERR_LECTEUR_ABSENT;
    return 0;
}

static int copier(const char *texte, char *zone, int *taille) {
    int longueur = (int) strlen(texte);
    if (longueur > *taille)
        return ERR_ZONE_TROP_PETITE;
    memcpy(zone, texte, longueur);
    *taille = longueur;
    return 0;
}

int SSV_InitLIB(void) {
    sessions++;
    return 0;
}

int SSV_TermLIB(void) {
    if (sessions > 0)
        sessions--;
    return 0;
}

int SSV_LireConfig(char *zone, int *taille) {
    char texte[256];
    int index, erreur = lecteur_present(&index);
    if (erreur != 0)
        return erreur;
    snprintf(texte, sizeof texte, "GALSS=%s\nCANAL1.Index=%d\nLECTEUR=COM%d\n", GALSS_INI, index, index);
    return copier(texte, zone, taille);
}

int SSV_LireDateLecteur(const char *ressource, char *zone, int *taille) {
    char texte[64];
    time_t maintenant = time(NULL);
    int index, erreur = lecteur_present(&index);
    if (erreur != 0)
        return erreur;
    strftime(texte, sizeof texte, "%Y%m%d%H%M%S", localtime(&maintenant));
    return copier(texte, zone, taille);
}
