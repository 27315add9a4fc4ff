package com.ralnevex.rar;

/**
 * The order of the enum constants fixes their ordinals, so reordering changes the values passed
 * on.
 */
public class Def
{
  // What a password is asked for: the archive itself (encrypted headers), a file inside it, or the
  // global password of the archiving options. Passed to GetPassword as the ordinal.
  public enum UIPASSWORD_TYPE { UIPASSWORD_ARCHIVE, UIPASSWORD_FILE, UIPASSWORD_GLOBAL }
}
