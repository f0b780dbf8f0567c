/*
 * Stand-in for the app's native library "safe". The real one holds the app's keys behind the
 * natives ik(), iv() and il() of AESUtils; no key is written here. This library exports nothing,
 * so System.loadLibrary("safe") succeeds and every one of those natives throws
 * UnsatisfiedLinkError into AESUtils' own catch blocks: encryption then goes through
 * LegacyAESUtils, and AESUtils.unlock stays false.
 */
