/*
 * Declares a single factory method turning an ActionInfo into a Command to run.
 */
package com.lanvofen.livecharts.runtime.actions;

import com.lanvofen.util.Command;

//------------------------------------------------------------------------
public interface StandaloneActionExecutor
{
	Command	createCommand(
		ActionInfo	actionInfo);
}
