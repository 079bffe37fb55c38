/*
 * Activity subclass that adds nothing to PMActivity and inherits all its behaviour.
 */
package com.soldefen.hugoretromania.android.all;

import dk.progressivemedia.android.PMActivity;

public class PMGameActivity extends PMActivity {}
