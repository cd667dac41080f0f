/*
 * Declares an empty class that has no members or behavior.
 */
package com.app.backup.backup

class PermissionManager
