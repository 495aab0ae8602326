/*
 * Holds String constants, mostly a few characters long, named as element, attribute, namespace,
 * type and widget identifiers and grouped by name prefix. The unprefixed names come first and the
 * k-prefixed groups follow. The class computes nothing, and a private constructor keeps it from
 * being instantiated. Each field is a compile-time constant, so javac copies its value into every
 * class that reads it, and a changed value reaches only classes that are recompiled. Many
 * constants share a token, so a value by itself does not tell which constant it came from.
 */
package to.typing;

public class NamespacesConstants {	
	/**
	 * The unprefixed tokens overlap. "a" is both ACTIVE_ELEMENT_NAME and MESSAGE_TYPE_AUDIO, "c"
	 * is COMPOSING_ELEMENT_NAME and MESSAGE_TYPE_CUSTOM, and "C" is CONTROL_ELEMENT_NAME,
	 * NOTIFY_ONCE_PER_CHAT and NS_CONTROL_MESSAGE. Two constants with one value cannot both label
	 * cases of the same switch on a String, because that is a duplicate case label and does not
	 * compile.
	 */
	public static final String ACTIVE_ELEMENT_NAME						= "a";
	public static final String ANDROID_DEVICE							= "A";
	public static final String COMPOSING_ELEMENT_NAME					= "c";
	public static final String COMPOSING_PING_ELEMENT_NAME				= "cp";
	public static final String CONTROL_ELEMENT_NAME						= "C";
	public static final String DEFAULT_PRIVACY_LIST_NAME				= "B";
	public static final String FSACK_ELEMENT_NAME						= "f";
	public static final String GONE_ELEMENT_NAME						= "g";
	public static final String INACTIVE_ELEMENT_NAME					= "in";
	public static final String IPHONE_DEVICE							= "I";
	/**
	 * Most message types are one letter, but LIKE, MUC_INVITE and MUC_LEAVE are words, and
	 * MESSAGE_TYPE_MUC_LEAVE holds the same "muc_leave" as NS_MUC_LEAVE. These letters are a
	 * separate set from the widget identifiers below. For example, MESSAGE_TYPE_GIFT is "g", while
	 * kGiftWidgetIdentifier is "s" and "g" is kGalleryWidgetIdentifier.
	 */
	public static final String MESSAGE_TYPE_AUDIO						= "a";
	public static final String MESSAGE_TYPE_CUSTOM						= "c";
	public static final String MESSAGE_TYPE_GIFT						= "g";
	public static final String MESSAGE_TYPE_IMAGE						= "i";
	public static final String MESSAGE_TYPE_LIKE						= "action_like";
	public static final String MESSAGE_TYPE_LOCATION					= "l";
	public static final String MESSAGE_TYPE_MUC_INVITE					= "muc_invite";
	public static final String MESSAGE_TYPE_MUC_LEAVE					= "muc_leave";
	public static final String MESSAGE_TYPE_TEXT						= "t";
	public static final String MESSAGE_TYPE_VIDEO						= "v";
	public static final String MUC_CONTINUE_ELEMENT_NAME				= "continue";
	/**
	 * MUC_INVITED_ELEMENT_NAME and MUC_MESSAGE_INVITEE_ELEMENT_NAME both hold "invitee", and all
	 * three MUC_*_JID_ATTRIBUTE_NAME constants hold "jid". Changing one of them leaves the others
	 * on the old value.
	 */
	public static final String MUC_INVITED_ELEMENT_NAME					= "invitee";
	public static final String MUC_INVITEE_JID_ATTRIBUTE_NAME			= "jid";
	public static final String MUC_INVITER_ELEMENT_NAME					= "i";
	public static final String MUC_INVITER_JID_ATTRIBUTE_NAME			= "jid";
	public static final String MUC_LEAVE_ELEMENT_NAME					= "l";
	public static final String MUC_LEAVE_JID_ATTRIBUTE_NAME				= "jid";
	/**
	 * MUC_MESSAGE_INVITED and MUC_MESSAGE_INVITER hold the same strings as NS_MUC_MESSAGE_INVITED
	 * and NS_MUC_MESSAGE_INVITER. "muc_invite" (MESSAGE_TYPE_MUC_INVITE) is a prefix of both
	 * "muc_invited" and "muc_inviter", so a startsWith check on it would accept all three.
	 */
	public static final String MUC_MESSAGE_INVITED						= "muc_invited";
	public static final String MUC_MESSAGE_INVITEE_ELEMENT_NAME			= "invitee";
	public static final String MUC_MESSAGE_INVITER						= "muc_inviter";
	public static final String MUC_MESSAGE_INVITE_ELEMENT_NAME			= "invite";
	public static final String MUC_NICK_ELEMENT_NAME					= "nick";
	public static final String MUC_PHOTO_ELEMENT_NAME					= "photo";
	public static final String MUC_SUBJECT_ELEMENT_NAME					= "subject";
	public static final String MucServerSubDomain						= "muc";
	/**
	 * Three constants here hold "nc", and NEW_CONTACT_ELEMENT_PHONENUMBER's "p" is also
	 * PAUSED_ELEMENT_NAME. Editing one "nc" constant splits it from the other two.
	 */
	public static final String NEW_CONTACT_ELEMENT						= "nc";
	public static final String NEW_CONTACT_ELEMENT_NAME					= "nc";
	public static final String NEW_CONTACT_ELEMENT_PHONENUMBER			= "p";
	public static final String NEW_CONTACT_ELEMENT_USERNAME				= "u";
	public static final String NEW_CONTACT_NAMESPACE					= "nc";
	public static final String NOTIFY_ONCE_PER_CHAT						= "C";
	public static final String NOTIFY_ONCE_PER_MESSAGE					= "M";
	/**
	 * NS_ tokens range from one letter ("C", "S", "U", "w") to the full "urn:xmpp:ping" below.
	 * NS_WIDGET_CONTROL_MESSAGE is upper-case "WC" while kWidgetControlMessage is lower-case "wc",
	 * and String.equals treats them as different.
	 */
	public static final String NS_CHAT_STATES							= "CS";
	public static final String NS_CONTROL_MESSAGE						= "C";
	public static final String NS_MESSAGE_STATE							= "S";
	public static final String NS_MUC_LEAVE								= "muc_leave";
	public static final String NS_MUC_MESSAGE_INVITED					= "muc_invited";
	public static final String NS_MUC_MESSAGE_INVITER					= "muc_inviter";
	/**
	 * The standard XMPP ping namespace, the one fully qualified NS_ value. The element name next
	 * to it is PING_IQ_ELEMENT_NAME, "ping".
	 */
	public static final String NS_PING_IQ_STATES						= "urn:xmpp:ping";
	public static final String NS_STATUS24								= "svq";
	public static final String NS_USER_PROFILE_UPDATED					= "U";
	public static final String NS_WIDGET								= "w";
	public static final String NS_WIDGET_CONTROL_MESSAGE				= "WC";
	/**
	 * The ping variants append "p" to the base letter: COMPOSING_ELEMENT_NAME "c" becomes "cp",
	 * and PAUSED_ELEMENT_NAME "p" becomes "pp".
	 */
	public static final String PAUSED_ELEMENT_NAME						= "p";
	public static final String PAUSED_PING_ELEMENT_NAME					= "pp";
	public static final String PING_IQ_ELEMENT_NAME						= "ping";
	public static final String READ_ELEMENT								= "r";
	public static final String RECEIVED_ELEMENT_NAME					= "A";
	public static final String SACK_ELEMENT								= "s";
	/**
	 * SERVER_ACK_FROM_ATTRIBUTE and FSACK_ELEMENT_NAME both hold "f". One is named as an attribute
	 * and the other as an element.
	 */
	public static final String SERVER_ACK_FROM_ATTRIBUTE				= "f";
	public static final String USER_PROFILE_UPDATED_ELEMENT_NAME		= "U";
	
	/**
	 * The chat history keys are whole words, and this namespace is the only colon-separated value
	 * besides the ping namespace. kChatHistoryChats and kChatHistoryChat differ only by the
	 * trailing "s".
	 */
	public static final String kChatHistoryNamespace	  				= "miris:chat:history";
	public static final String kChatHistoryEpoch	  					= "epoch";
	public static final String kChatHistorySinceID	  					= "sinceID";
	public static final String kChatHistoryChats	  					= "chats";
	public static final String kChatHistoryChat	  						= "chat";
	public static final String kChatHistoryWith	  						= "with";
	public static final String kChatHistoryNumReturned	  				= "return";
	public static final String kChatHistoryOffset	  					= "offset";
	public static final String kChatHistoryHasMore	  					= "hasMore";	
	public static final String kChatHistoryMax	  						= "max";	
	
	/**
	 * kMemoryId and kMemoryTypeImage both hold "i". The upper-case source tokens P, C and S are
	 * distinct from lower-case "p" (kMemoryThumbUrl) and "s" (kMemorySourceUI) only because
	 * String.equals is case-sensitive, so lower-casing keys would merge them.
	 */
	public static final String kMemoryNamespace 			      		= "mem";
	public static final String kMemorySourceUI  					  	= "s";
	public static final String kMemorySourceUIPing  				  	= "P";
	public static final String kMemorySourceUIChat  				  	= "C";
	public static final String kMemorySourceUIStatus24 				  	= "S";
	public static final String kMemoryMemory					  	    = "m";
	public static final String kMemoryExtra					  	      	= "e";
	public static final String kMemoryDestinationUser					= "du";
	public static final String kMemoryOriginUser						= "ou";
	public static final String kMemoryId								= "i";
	public static final String kMemoryDate								= "d";
	public static final String kMemoryType								= "t";
	public static final String kMemoryTypeImage							= "i";
	public static final String kMemoryTypeVideo							= "v";
	public static final String kMemoryTypeMusicVideo					= "mv";
	public static final String kMemoryUrl								= "u";
	public static final String kMemoryThumbUrl							= "p";
	public static final String kMemoryText								= "txt";
	public static final String kMemoryActionRemove					    = "r";
		
	/**
	 * These two belong to no named group and reuse common letters. For example, "v" is also
	 * kUserProfileVersion and kMemoryTypeVideo.
	 */
	public static final String kVersionAttribute	  				  	= "v";
	public static final String kShortSuccessElement	 			 	 	= "s";
	
	/**
	 * kUserContactListUsers "ul" is also kUserProfileUsers. The phone number key is "p" here and
	 * in the invite group but "n" (kUserProfilePhoneNumber) in the profile group, so a key copied
	 * from another group may carry a different token.
	 */
	public static final String kUserContactListNamespace 				= "uc";
	public static final String kUserContactListContacts  				= "c";
	public static final String kUserContactListFacebook  				= "cfb";
	public static final String kUserContactListFacebookUser  			= "cfbu";
	public static final String kUserContactListUser  					= "u";
	public static final String kUserContactListJID  					= "j";
	public static final String kUserContactListRosterUsers				= "ru";
	public static final String kUserContactListNotRosterUsers			= "nru";
	public static final String kUserContactListPhoneNumber 				= "p";
	public static final String kUserContactListUsers  					= "ul";
	public static final String kUserContactListNotUsers  				= "nu";
	public static final String kUserContactListAdd 						= "a";
	public static final String kUserContactListRemove 					= "r";
	public static final String kUserContactListDeleted					= "d";
	
	/**
	 * The tokens inside this group are all distinct from each other. However, kUserInviteInvites
	 * "is" equals kSystemInviteInvites, and kUserInviteInvite "i" equals kSystemInviteInvite.
	 */
	public static final String kUserInviteNamespace						= "ui";
	public static final String kUserInviteInvite						= "i";
	public static final String kUserInviteInvites						= "is";
	public static final String kUserInvitePhoneNumber					= "p";
	public static final String kUserInviteMessage						= "m";
	public static final String kUserInviteMediaCode						= "mc";
	public static final String kUserInviteNumber						= "nr";
	public static final String kUserInviteResult						= "rs";
	public static final String kUserInviteJID							= "j";
	public static final String kUserInviteInvitedAt						= "ia";
	public static final String kUserInviteInvited						= "iv";
	public static final String kUserInviteNotInvited					= "n";
	public static final String kUserInviteRemove						= "r";
	public static final String kUserInviteCloudID						= "ci";
	public static final String kUserInviteIsUser						= "iu";
	public static final String kUserInviteFailed						= "f";
	
	/**
	 * kUserProfileUser "us" is the same value as kUserSettingsNamespace, and kUserProfilePin "pi"
	 * equals kStatus24PostId.
	 */
	public static final String kUserProfileNamespace					= "up";
	public static final String kUserProfileUser			  				= "us";
	public static final String kUserProfileUsers		  				= "ul";
	public static final String kUserProfileJid							= "j";
	public static final String kUserProfileUsername						= "u";
	public static final String kUserProfilePhoneNumber 					= "n";
	public static final String kUserProfilePhoneNumbers					= "ps";
	public static final String kUserProfilePin							= "pi";
	public static final String kUserProfileRealname						= "rn";
	public static final String kUserProfileStatusMessage				= "m";
	public static final String kUserProfilePhoto						= "p";
	public static final String kUserProfileBio							= "b";
	public static final String kUserProfileCulture						= "c";
	public static final String kUserProfileTheme						= "t";
	public static final String kUserProfileGender						= "g";
	public static final String kUserProfileBirthdate					= "bd";
	public static final String kUserProfileVersion						= "v";
	public static final String kUserProfileFacebookId					= "fbid";
	public static final String kUserProfilePrivateCloud					= "pc";
	public static final String kUserProfileHasImages					= "hi";
	public static final String kUserProfileHasVideos					= "hv";
	public static final String kUserProfileAvailable					= "a";
	
	/**
	 * Settings keys depend on case: kUserSettingsIsSoundOn "s" and kUserSettingsSoundName "S" are
	 * separate keys, as are kUserSettingsToken "t" and kUserSettingsTextSize "T".
	 */
	public static final String kUserSettingsNamespace 					= "us";
	public static final String kUserSettingsIsOn		  				= "i";
	public static final String kUserSettingsIsTextPreview				= "p";
	public static final String kUserSettingsIsSoundOn					= "s";
	public static final String kUserSettingsSoundName					= "S";
	public static final String kUserSettingsAutoCorrect					= "c";
	public static final String kUserSettingsNotify						= "n";
	public static final String kUserSettingsVibrate						= "v";
	public static final String kUserSettingsTextSize					= "T";
	public static final String kUserSettingsToken						= "t";
	public static final String kUserSettingsModelType					= "m";
	
	/**
	 * kWidgetMessage "w" equals NS_WIDGET, while kWidgetControlMessage is lower-case "wc" against
	 * NS_WIDGET_CONTROL_MESSAGE "WC".
	 */
	public static final String kWidgetMessage							= "w";
	public static final String kWidgetControlMessage					= "wc";
	public static final String kWidgetIdentifier						= "i";
	public static final String kWidgetMessageType						= "t";
	public static final String kWidgetMessageCustomType					= "ct";
	public static final String kWidgetPrivateParams						= "p";
	public static final String kWidgetPublicParams						= "pu";
	
	public static final String kYoutubeWidgetIdentifier	 				= "y";
	public static final String kYouTubeTopRatedNamespace 		 		= "yt";			
	public static final String kYouTubeTopRatedTopRated 		 		= "topRated";
	public static final String kYouTubeTopRatedID 				 		= "i";
	public static final String kYouTubeTopRatedTitle 			 		= "T";
	public static final String kYouTubeTopRatedSummary 		     		= "s";
	public static final String kYouTubeTopRatedVideo			 		= "v";
	public static final String kYouTubeTopRatedRelated			 		= "l";
	public static final String kYouTubeTopRatedOrder 			 		= "o";
	public static final String kYouTubeTopRatedDuration 		 		= "d";
	public static final String kYouTubeTopRatedRating 			 		= "r";
	public static final String kYouTubeTopRatedViewCount 		 		= "V";
	public static final String kYouTubeTopRatedAuthor 			 		= "a";
	public static final String kYouTubeTopRatedThumb			 		= "t";
	public static final String kYouTubeTopRatedHQThumb			 		= "h";
	
	
	/**
	 * kYouTubeFavoritesID through kYouTubeFavoritesHQThumb repeat the top-rated tokens exactly.
	 * Within this group four pairs share a value: Summary and Switch "s", Order and OldOrder "o",
	 * Favorite and Add "f", and Duration and Delete "d".
	 */
	public static final String kYouTubeFavoritesNamespace 				= "yf";			
	public static final String kYouTubeFavoritesFavorite 				= "f";
	public static final String kYouTubeFavoritesID 						= "i";
	public static final String kYouTubeFavoritesTitle 					= "T";
	public static final String kYouTubeFavoritesSummary 		 		= "s";
	public static final String kYouTubeFavoritesVideo					= "v";
	public static final String kYouTubeFavoritesRelated					= "l";
	public static final String kYouTubeFavoritesOrder 					= "o";
	public static final String kYouTubeFavoritesDuration 		 		= "d";
	public static final String kYouTubeFavoritesRating 			 		= "r";
	public static final String kYouTubeFavoritesViewCount 		 		= "V";
	public static final String kYouTubeFavoritesAuthor 			 		= "a";
	public static final String kYouTubeFavoritesThumb			 		= "t";
	public static final String kYouTubeFavoritesHQThumb			 		= "h";
	public static final String kYouTubeFavoritesUsername 				= "u";
	public static final String kYouTubeFavoritesSwitch 			 		= "s";
	public static final String kYouTubeFavoritesOldOrder 		 		= "o";
	public static final String kYouTubeFavoritesNewOrder 		 		= "n";
	public static final String kYouTubeFavoritesAdd				 		= "f";
	public static final String kYouTubeFavoritesDelete			 		= "d";
	
	/**
	 * Both counts are "c", the same value as kCameraWidgetIdentifier.
	 */
	public static final String kFavoritesCount							= "c";
	public static final String kTopRatedCount							= "c";
	
	/**
	 * The fourteen k...WidgetIdentifier constants in this class, not counting kWidgetIdentifier,
	 * hold fourteen different values: y, c, l, m, t, e, g, a, s, o, b, ma, tc and sv. A new
	 * identifier has to avoid all of them to stay distinguishable.
	 */
	public static final String kCameraWidgetIdentifier 		 	 		= "c";
	public static final String kLocationWidgetIdentifier	 	 		= "l";
	public static final String kMucWidgetIdentifier		 		 		= "m";
	public static final String kTextWidgetIdentifier		 	 		= "t";
	public static final String kStickerWidgetIdentifier		 	 		= "e";
	
	public static final String kGalleryWidgetIdentifier		 	 		= "g";
	
	public static final String kAudioWidgetIdentifier		 	 		= "a";
	public static final String kGiftWidgetIdentifier		 			= "s";
	public static final String kWaitingForOfflineWidgetIdentifier 		= "o";
	
	public static final String kBingWidgetIdentifier		     	= "b";
	
	/**
	 * The Bing groups use "h" for height, where the YouTube groups use it for HQThumb.
	 * kBingTopRatedTopRated repeats the YouTube "topRated".
	 */
	public static final String kBingTopRatedNamespace		     	= "bt";			
	public static final String kBingTopRatedTopRated 		     	= "topRated";
	public static final String kBingTopRatedImage				 = "i";
	public static final String kBingTopRatedOrder 			     = "o";
	public static final String kBingTopRatedWidth			     = "w";
	public static final String kBingTopRatedHeight			     = "h";
	public static final String kBingTopRatedSize			     = "s";
	public static final String kBingTopRatedThumb	     	     = "t";
	
	/**
	 * As in the YouTube favorites, three pairs coincide here: Favorite and Add "f", Order and
	 * OldOrder "o", and Size and Switch "s".
	 */
	public static final String kBingFavoritesNamespace		     	= "bf";			
	
	public static final String kBingFavoritesFavorite 				= "f";
	public static final String kBingFavoritesImage 					= "i";
	public static final String kBingFavoritesOrder 					= "o";
	public static final String kBingFavoritesWidth					= "w";
	public static final String kBingFavoritesSize					= "s";
	public static final String kBingFavoritesHeight 		 		= "h";
	public static final String kBingFavoritesThumb			 		= "t";
	public static final String kBingFavoritesUsername 				= "u";
	public static final String kBingFavoritesOldOrder 		 		= "o";
	public static final String kBingFavoritesNewOrder 		 		= "n";
	public static final String kBingFavoritesAdd				 	= "f";
	public static final String kBingFavoritesDelete			 		= "d";
	public static final String kBingFavoritesSwitch 				= "s";
		
	/**
	 * The paging keys are whole words, but they don't match the constants' names: kListLimit is
	 * "count" and kListOffset is "index".
	 */
	public static final String kListLimit 							= "count";
	public static final String kListOffset							= "index";
	public static final String kListReverse							= "reverse";
	
	/**
	 * The storage token keys are distinct within this group, with "t" and "T" told apart only by
	 * case.
	 */
	public static final String kStorageTokenNamespace  				= "st";
	public static final String kStorageTokenAccessKeyID				= "a";
	public static final String kStorageTokenSecretAccessKey 		= "s";
	public static final String kStorageTokenSessionToken  			= "t";
	public static final String kStorageTokenBucket 					= "b";
	public static final String kStorageTokenExpirationDate  		= "e";
	public static final String kStorageTokenFileUploadPrefix  		= "f";
	public static final String kStorageTokenLogUploadPrefix  		= "l";
	public static final String kStorageTokenCrashUploadPrefix  		= "c";
	public static final String kStorageTokenTTL  					= "T";	
	
	/**
	 * kMUCSettingsMUC is "j", the same letter as kUserContactListJID, kUserInviteJID,
	 * kUserProfileJid and kStatus24Jid.
	 */
	public static final String kMUCSettingsNamespace 				= "mucs";
	public static final String kMUCSettingsMUC		  		  		= "j";
	public static final String kMUCSettingsMute						= "m";
	
	public static final String kLikeWidgetIdentifier		 		= "ma";
	public static final String kTalkingCharacterWidgetIdentifier	= "tc";
	
	public static final String kMusicVideoWidgetIdentifier			= "sv";
	
	/**
	 * kSystemInviteNamespace "si" equals kStatus24StatusId and kStatus24ExtraStatusId.
	 */
	public static final String kSystemInviteNamespace				= "si";
	public static final String kSystemInviteInvites					= "is";
	public static final String kSystemInviteInvite					= "i";
	public static final String kSystemInviteTag						= "n";
	public static final String kSystemInviteThumb					= "t";
	public static final String kSystemInviteImage					= "m";
	public static final String kSystemInviteUrl						= "u";
	public static final String kSystemInviteText					= "x";
	
	public static final String kUserFacebookLikesNamespace			= "ufblk";			
	public static final String kUserFacebookLike					= "fblk";
	public static final String kUserFacebookUnlike					= "fbulk";
	
	/**
	 * The keys are distinct within this group. kStatus24StatusId "si" reappears as
	 * kStatus24ExtraStatusId, so both groups use the same token for it.
	 */
	public static final String kStatus24Jid							= "j";
	public static final String kStatus24Status						= "st";
	public static final String kStatus24StatusId					= "si";
	public static final String kStatus24LastStatusId				= "lsi";
	public static final String kStatus24StatusDeleted				= "sd";
	public static final String kStatus24Message						= "m";
	public static final String kStatus24PostId						= "pi";
	public static final String kStatus24PostTime					= "c";
	public static final String kStatus24TimeToLive					= "ttl";
	public static final String kStatus24Delete						= "d";
	public static final String kStatus24ShareLink					= "sl";
	public static final String kStatus24ShareStatus					= "ss";
	public static final String kStatus24LikedByMe					= "slbm";
	public static final String kStatus24LikesCount					= "slc";
	public static final String kStatus24LikesVersion				= "slv";
	public static final String kStatus24CommentsCount				= "scc";
	public static final String kStatus24CommentsVersion				= "scv";
	
	/**
	 * kStatus24ExtraLikesVersion and kStatus24ExtraCommentsVersion are both "v", while the group
	 * above keeps them apart as "slv" and "scv". kStatus24ExtraNS is NS_STATUS24's "svq" with "x"
	 * appended.
	 */
	public static final String kStatus24ExtraNS						= "svqx";
	public static final String kStatus24ExtraStatusId				= "si";
	public static final String kStatus24ExtraOldVersion				= "ov";
	public static final String kStatus24ExtraNewVersion				= "nv";
	public static final String kStatus24ExtraLike					= "llk";
	public static final String kStatus24ExtraLikeAction				= "la";
	public static final String kStatus24ExtraLikeItem				= "li";
	public static final String kStatus24ExtraLikeJid				= "lj";
	public static final String kStatus24ExtraLikeLastChanged		= "llc";
	public static final String kStatus24ExtraLikeList				= "ll";
	public static final String kStatus24ExtraLikesVersion			= "v";
	public static final String kStatus24ExtraCommentAction			= "ca";
	public static final String kStatus24ExtraCommentDeleted			= "cd";
	public static final String kStatus24ExtraCommentId				= "cu";
	public static final String kStatus24ExtraCommentItem			= "ci";
	public static final String kStatus24ExtraCommentJid				= "cj";
	public static final String kStatus24ExtraCommentLastChanged		= "clc";
	public static final String kStatus24ExtraCommentList			= "cl";
	public static final String kStatus24ExtraCommentPostId			= "cpi";
	public static final String kStatus24ExtraCommentsVersion		= "v";
	
	/**
	 * This constructor is private, so the class cannot be instantiated and callers use only its
	 * static fields.
	 */
	private NamespacesConstants(){

	}

}
