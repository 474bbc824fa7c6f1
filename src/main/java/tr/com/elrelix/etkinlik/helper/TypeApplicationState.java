/*
 * Lists the application lifecycle states from sign-up through activation, login and the ReadyUp
 * synchronization steps to Ready and Logout. Many steps pair with a matching _Fail state, and the
 * time-change receiver acts only in Ready.
 */
package tr.com.elrelix.etkinlik.helper;

/**
 * Application state enums
 */
public enum TypeApplicationState {
	None,
	SignUp,
	SignUp_Fail,
	
	Activation_None,
	Activation_WaitingCodeFromUser,
	Activation_ReSendNeeded,
	Activation_Success,
	Activation_Fail,
	Activation_Fail_CodeMismatch,
	Activation_Fail_CodeTimeout,
	
	Login_None,
	Login,
	Login_Fail,
	
	ReadyUp_ContactSync,
	ReadyUp_ContactSync_Fail,
	ReadyUp_ChatSessionsSync,
	ReadyUp_ChatSessionsSync_Fail,
	
	ReadyUp_CSPP_None,
	ReadyUp_CSPP_UnknownContactsSync,
	ReadyUp_CSPP_UnknownContactsSync_Fail,
	ReadyUp_CSPP_RCCG_Sync,
	ReadyUp_CSPP_RCCG_Sync_Fail,
	ReadyUp_CSPP_UnreadMessagesSync,
	ReadyUp_CSPP_UnreadMessagesSync_Fail,
	ReadyUp_CSPP_ProcessUnreadMessages,
	ReadyUp_CSPP_ProcessUnreadMessages_Fail,
	Ready,
	Logout
}
