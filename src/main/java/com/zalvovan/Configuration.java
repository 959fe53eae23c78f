package com.zalvovan;

import com.zalvovan.core.ConfigurationImpl;

import java.util.Locale;

/**
 * 
 * SDK 환경 설정 값을 가져오고 저장하는 API
 *
 */
public class Configuration {
	/** debug tag */
	static final String TAG = "Configuration";

	/** UIView DEFAULT THEME SETTING VALUE */
	public static int UIVIEW_DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar;

	/**
	 * 공지사항 팝업 페이지로 전체 화면을 사용하는 기능 
	 */
	public static boolean IS_CLEAR_FULLSCREEN = true;

	/** 공지사항 게슬러에서 타이틀 바 숨김 여부 */
	public static boolean IS_HIDDEN_NOTICE_TITLE_BAR = false;

	/** 카카오SDK 버전 1과 버전 2가 동시에 패키징 된 경우 예외가 처리됩니다. */
	public static boolean EXCEPTION_KAKAO_SDK_INCLUDED_BOTH_VER_1_AND_VER_2 = true;

	/** Kakao Login 시 사용 할 카카오SDK 버전을 선택 합니다. */
	public static boolean USE_KAKAO_SDK_VERSION_2 = false;

	/**
	 * Get SDK version.
	 * @return SDK version
	 */
	public static String getSDKVersion() {
		// The char '.' joins two Strings, so this yields "4.0.3" rather than a numeric sum.
		// Changing either constant changes this result.
		return NETMARBLES_ANDROID_SDK_VERSION + '.' + PATCH_VERSION;
	}

	/**
	 * Get major version.
	 * @return Major version
	 */
	public static String getMajorVersion() {
		return NETMARBLES_ANDROID_SDK_VERSION;
	}

	/**
	 * getMajorVersion returns only this part; PATCH_VERSION is used only by getSDKVersion.
	 */
	private static final String NETMARBLES_ANDROID_SDK_VERSION = "4.0";
    private static final String PATCH_VERSION = "3";

    /**
	 * SDK 사용 게임 코드 가져오는 메소드
	 * @return GameCode 값
	 */
	public static String getGameCode() {
        // Every accessor here delegates to the ConfigurationImpl singleton; this class keeps no
        // setting of its own.
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        return configurationImpl.getGameCode();
    }

	/**
	 * SDK 사용 게임 코드를 설정하는 메소드
	 * @param gameCode - 게임 코드 값
	 */
	public static void setGameCode(String gameCode) {
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        configurationImpl.setGameCode(gameCode);
    }

	/**
	 * SDK 사용 Zone 값을 가져오는 메소드
	 * @return Zone 값
	 */
	public static String getZone() {
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        return configurationImpl.getZone();
    }

	/**
	 * SDK 사용 Zone 값을 설정하는 메소드
	 * @param zone - 존 값
	 */
	public static void setZone(String zone) {
    	ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        configurationImpl.setZone(zone);
    }

	/**
	 * SDK 패키징한 마켓 값을 가져오는 메소드
	 * @return Market 값
	 */
	public static String getMarket() {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		return configurationImpl.getMarket();
	}

	/**
	 * SDK 패키징한 마컷 값을 설정하는 메소드
	 * @param market - 마켓 값
	 */
	public static void setMarket(String market) {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		configurationImpl.setMarket(market);
	}

	/**
	 * SDK Log 출력 사용 여부를 가져오는 메소드
	 * @return Log 출력 사용 여부 값
	 */
	public static boolean getUseLog() {
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        return configurationImpl.getUseLog();
    }

	/**
	 * SDK의 Log 출력 여부를 설정하는 메소드
	 * @param value - Log 출력 사용 여부 값
	 */
	public static void setUseLog(boolean value) {
    	ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        configurationImpl.setUseLog(value);
    }

	/**
	 * SDK Push Notification 기능 사용 여부를 가져오는 메소드
	 * @return Push Notification 기능 사용 여부 값
	 */
	public static boolean getUsePush() {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		return configurationImpl.getUsePush();
	}

	/**
	 * SDK의 Push Notification 기능 사용 여부를 설정하는 메소드
	 * @param value - Push Notification 기능 사용 여부 값
	 */
	public static void setUsePush(boolean value) {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		configurationImpl.setUsePush(value);
	}

	/**
	 * 인터넷 연결 타임아웃시간 값을 가져오는 메소드
	 * @return 타임아웃 시간값
	 */
	public static int getHttpTimeOutSec() {
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        return configurationImpl.getHttpTimeOutSec();
    }

	/**
	 * 인터넷 연결 타임아웃시간 값을 설정하는 메소드
	 * @param sec - 타임아웃 시간값 (초)
	 */
	public static void setHttpTimeOutSec(int sec) {
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        configurationImpl.setHttpTimeOutSec(sec);
    }

	/**
	 * 사용하려는 언어 값을 가져오는 메소드
	 * @return Language 언어 enum Type
	 */
	public static Language getLanguage() {
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        String language = configurationImpl.getLanguage();
        // Any stored string that is not exactly one of the listed values, including a custom
        // language, comes back as NONE. Use getCustomLanguage to read the raw string.
        return Language.getLanguage(language);
    }

	/**
	 * 사용할 언어를 설정하는 메소드
	 * @param value - 언어 enum Value
	 */
	public static void setLanguage(Language value) {
    	ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
    	// A null argument stores NONE's value, so a later getLanguage returns NONE.
    	if(value == null)
    	{
    		configurationImpl.setLanguage(Language.NONE.getValue());
    	}
    	else
    	{
    		configurationImpl.setLanguage(value.getValue());
    	}

    }

	/**
	 * 사용하려는 언어 값을 가져오는 메소드
	 * @return Custom으로 지정한 언어값
	 */
	public static String getCustomLanguage() {
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        // Reads the same slot that setLanguage writes, so after setLanguage(KOREAN) this returns
        // "ko-kr".
        return configurationImpl.getLanguage();
    }

	/**
	 * Custom으로 지정한 언어로 설정하는 메소드
	 * @param value - Custom으로 지정한 언어
	 */
	public static void setCustomLanguage(String value) {
    	ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        // Shares storage with setLanguage, so whichever setter runs last wins.
        configurationImpl.setLanguage(value);
    }

	/**
	 *  고정된 일련번호 정책 사용 설정
	 * @param value - Value true 고정 false 가변
	 */
	public static void setUseFixedPlayerID(boolean value) {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		configurationImpl.setUseFixedPlayerID(value);
	}

	/**
	 * 현재 설정된 고정된 일련번호 정책의 설정을 가져온다.
	 *
	 * @return ,true 고정 false 가변
	 */
	public static boolean getUseFixedPlayerID() {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		return configurationImpl.getUseFixedPlayerID();
	}

	/**
	 * GMC2 Url 값을 설정하는 메소드
	 * @param url - GMC2 URL 값
	 */
	public static void setGMC2Url(String url) {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		configurationImpl.setGmc2Url(url);
	}

	/**
	 * 현재 설정된 GMC2 URL 값을 가져온다.
	 * 
	 * @return url : 현재 설정된 GMC2 URL 값
	 */
	public static String getGMC2Url() {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		return configurationImpl.getGmc2Url();
	}
	
	
	/**
	 * 로컬에 적용된 레벨 값을 설정하는 메소드
	 * String 로컬에 적용된 레벨 형태로 string으로 넣어준다.
	 */
	public static void setLocalizedLevel(String value) {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		configurationImpl.setLocalizedLevel(value);
	}

	/**
	 * Returns whatever setLocalizedLevel last stored; no parsing happens here.
	 */
	public static String getLocalizedLevel() {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		return configurationImpl.getLocalizedLevel();
	}
	
	
	/** 제공하는 언어를 열거형 타입으로 처리하는 Enum 객체 */
    public enum Language{
    	/**
    	 * NONE carries a null Locale, so callers of getLocale must handle null.
    	 */
    	NONE("", null),
    	/**
    	 * Values are lower-case language-region codes. getLanguage matches them exactly and
    	 * case-sensitively, so "KO-KR" maps to NONE.
    	 */
    	KOREAN("ko-kr", new Locale("ko", "KR")), 
		JAPANESE("ja-jp", new Locale("ja", "JP")) , 
		ENGLISH("en-us", new Locale("en", "US")), 
		THAI("th-th", new Locale("th", "TH")),
		SIMPLIFIED_CHINESE("zh-cn", new Locale("zh", "CN")),
		TRADITIONAL_CHINESE("zh-tw", new Locale("zh", "TW")),
		TURKISH("tr-tr", new Locale("tr", "TR")),
		ARABIC("ar-eg", new Locale("ar", "EG")),
		FRENCH("fr-fr", new Locale("fr", "FR")),
		ITALIAN("it-it", new Locale("it", "IT")),
		GERMAN("de-de", new Locale("de", "DE")),
		SPANISH("es-es", new Locale("es", "ES")),
		PORTUGUESE("pt-pt", new Locale("pt", "PT")),
		INDONESIAN("id-id", new Locale("id", "ID")),
    	RUSSIAN("ru-ru", new Locale("ru", "RU"));

        private String value;
        private Locale locale;

        /**
         * Enum 변수의 맴버들과 argument로 받은 String 변수의 값이 일치하는지 여부를 반환한다.
         * @param value 일치여부를 확인할 String
         */
        private boolean isSameValue(String value)
        {
        	// A null argument compares false, so getLanguage(null) returns NONE.
        	return this.value.equals(value);
        }
        
        /** 
         * 인자값으로 from 으로 되어있는 값과 Language Enum 각각의 값이 일치여부를 확인하고 해당하는 객체를 반환한다.
         * @param from Language Enum 안에있는 값들과 일치여부를 확인할 String 인자 값.
         */ 
        public static Language getLanguage(String from) {
        	// Each constant needs its own branch here; a constant added to the enum but not to
        	// this chain is never returned. The values are distinct, so branch order does not
        	// change the result.
        	return KOREAN.isSameValue(from) ? KOREAN : 
        		JAPANESE.isSameValue(from) ? JAPANESE :
        		ENGLISH.isSameValue(from) ? ENGLISH :
        		THAI.isSameValue(from) ? THAI :
				SIMPLIFIED_CHINESE.isSameValue(from) ? SIMPLIFIED_CHINESE :
				TRADITIONAL_CHINESE.isSameValue(from) ? TRADITIONAL_CHINESE : 
				TURKISH.isSameValue(from) ? TURKISH : 
				ARABIC.isSameValue(from) ? ARABIC : 
				FRENCH.isSameValue(from) ? FRENCH : 
				ITALIAN.isSameValue(from) ? ITALIAN :
				GERMAN.isSameValue(from) ? GERMAN : 
				SPANISH.isSameValue(from) ? SPANISH :
				PORTUGUESE.isSameValue(from) ? PORTUGUESE :
				INDONESIAN.isSameValue(from) ? INDONESIAN :
				RUSSIAN.isSameValue(from) ? RUSSIAN : NONE;
        }

        /**
         * Language Enum 객체의 생성자
         * @param value Language 객체가 가지고 있을 value 값
         */
        private Language(String value, Locale locale){
        	this.value = value;
        	this.locale = locale;
        }
        
        /** 해당 Enum Item의 String 형태 값을 반환한다. */
        public String getValue() {
            return this.value;
        }

		/** 해당 Enum Item의 Locale 형태 값을 반환한다. */
        public Locale getLocale() {
            return this.locale;
        }
    }
}
