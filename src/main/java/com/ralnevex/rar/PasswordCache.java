package com.ralnevex.rar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

// Temporarily caches the password to avoid entering it again if few operations
// are done one after another.
public enum PasswordCache {

  INSTANCE;

  // Default time to expire passwords in this cache, if time to expire is not specified.
  public static final long DEFAULT_TIME_TO_EXPIRE = 60000;

  public static final String GLOBAL_PASSWORD = "*";

  // Encryption key initialized from current time. Used to encrypt passwords in memory.
  private int encKey = -1;

  // List of cached entries.
  private ArrayList<Item> cache=new ArrayList<Item>();

  PasswordCache()
  {
  }

  //Encrypt or decrypt the password in place
  private void encryptPassword(char[] password)
  {
    // Only the low 16 bits of encKey are used, and the key for each char grows with its index. XOR
    // is its own inverse, so the same call both encrypts and decrypts.
    char key = (char)encKey;
    for (int I=0;I<password.length;I++)
      password[I] ^= (key + I);
  }

  public static PasswordCache getInstance()
  {
    // -1 marks a key not yet set, so the key is taken from the clock once, on the first call.
    if (INSTANCE.encKey == -1)
      INSTANCE.encKey=(int)System.currentTimeMillis(); // Use current time as key.
    return INSTANCE;
  }

  // Add entry to cache with specified name and time to expire.
  void addPassword(String Name, char[] Pwd, long RememberTime)
  {
    // Expired entries are purged before a new one is added.
    deleteOld();
    Item i=new Item();
    // A file entry also stores the file's time and size, so it stops matching once the file
    // changes. No entry is made for a file that does not exist.
    if (!Name.equals(GLOBAL_PASSWORD))
    {
      ExFile SrcFile = new ExFile(Name);
      if (!SrcFile.exists())
        return;
      i.mtime=SrcFile.lastModified();
      i.size=SrcFile.length();
    }
    i.name=Name;
    // The caller's array is copied, so the caller may wipe its own copy afterwards.
    i.password=Pwd.clone();
    i.lastUse=System.currentTimeMillis(); // Current time in milliseconds.
    i.remember=RememberTime;
    encryptPassword(i.password);
    cache.add(i);
  }

  // Delete all cache entries with expired passwords.
  void deleteOld()
  {
    long CurTime=System.currentTimeMillis(); // Current time in milliseconds.
    Iterator<Item> it = cache.iterator();
    while(it.hasNext())
    {
      Item i = it.next();
      // An entry whose remember time is zero or less is removed at the first purge.
      if (CurTime-i.lastUse >= i.remember)
      {
        Arrays.fill(i.password, '\0');
        it.remove();
      }
    }
  }

  /**
   * Returns a decrypted copy that the caller owns, or null if nothing matches. A global entry
   * matches any name. For a missing file, both time and size are compared as 0.
   */
  char[] getPassword(String Name)
  {
    long cmtime=0,csize=0;
    ExFile SrcFile = new ExFile(Name);
    if (SrcFile.exists())
      cmtime=SrcFile.lastModified();
    if (SrcFile.exists())
      csize=SrcFile.length();

    long curTime=System.currentTimeMillis(); // Current time in milliseconds.
    for (Item i : cache)
      if (curTime-i.lastUse<i.remember && (i.name.equals(GLOBAL_PASSWORD) ||
                       i.name.equals(Name) && i.mtime==cmtime && i.size==csize))
      {
        i.lastUse=curTime; // Reset last use time to prevent immediate removal.
        char[] pwd=i.password.clone();
        encryptPassword(pwd);
        return pwd; // First matching entry is returned.
      }
    return null;
  } 

  // Adds a global password to cache to be used for all files.
  public void remember(char[] password, int minutes)
  {
    // Minutes are converted to milliseconds in int arithmetic, for example 5 minutes gives 300000.
    addPassword(GLOBAL_PASSWORD, password, minutes*60*1000);
  }

  public void reset() {
    // Passwords are zeroed before the entries are dropped.
    for (Item i : cache)
      Arrays.fill(i.password, '\0');
    cache.clear();
  }
  
      class Item 
      {
        String name;
        long   size;
        long   mtime;
        long   lastUse;
        long   remember;
        char[] password;
      }    
} // class PasswordCache
