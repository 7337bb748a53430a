/*
 * Callback that MakeAdminDialog invokes with the user after a successful role change.
 */
package com.quavoto.inhalerlite;

import com.perm.kate.api.User;

public interface AdminChangeListener {
	public void onUserUpdated(User u);
}
