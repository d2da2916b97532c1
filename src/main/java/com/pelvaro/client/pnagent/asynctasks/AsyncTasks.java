/*
 * Five asynchronous task identifiers, declared as plain enum constants with no data or behaviour
 * of their own.
 */
package com.pelvaro.client.pnagent.asynctasks;

public enum AsyncTasks
{
	AuthenticateAccessGatewayTask,
	DownloadAndParseAppListFromNetworkTask,
	DownloadAndParseConfigXmlTask,
	DownloadIcaFileAndLaunchEngineTask,
	PasswordChangeTask
}
