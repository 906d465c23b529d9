import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Helper class for loading and managing messages
 */
public class Messages {

	public static final int MESSAGE_1 = 1;
	public static final int MESSAGE_2 = 2;
	public static final int MESSAGE_3 = 3;
	public static final int MESSAGE_4 = 4;
	public static final int MESSAGE_5 = 5;
	public static final int MESSAGE_6 = 6;
	public static final int MESSAGE_7 = 7;
	public static final int MESSAGE_8 = 8;
	public static final int MESSAGE_9 = 9;
	public static final int MESSAGE_10 = 10;
	public static final int MESSAGE_11 = 11;
	public static final int MESSAGE_12 = 12;
	public static final int MESSAGE_13 = 13;
	public static final int MESSAGE_14 = 14;
	public static final int MESSAGE_15 = 15;
	public static final int MESSAGE_16 = 16;
	public static final int MESSAGE_17 = 17;
	public static final int MESSAGE_18 = 18;
	public static final int MESSAGE_19 = 19;
	public static final int MESSAGE_20 = 20;
	public static final int MESSAGE_21 = 21;
	public static final int MESSAGE_22 = 22;
	public static final int MESSAGE_23 = 23;
	public static final int MESSAGE_24 = 24;
	public static final int MESSAGE_25 = 25;
	public static final int MESSAGE_26 = 26;
	public static final int MESSAGE_27 = 27;
	public static final int MESSAGE_28 = 28;
	public static final int MESSAGE_29 = 29;
	public static final int MESSAGE_30 = 30;
	public static final int MESSAGE_31 = 31;
	public static final int MESSAGE_32 = 32;
	public static final int MESSAGE_33 = 33;
	public static final int MESSAGE_34 = 34;
	public static final int MESSAGE_35 = 35;
	public static final int MESSAGE_36 = 36;
	public static final int MESSAGE_37 = 37;
	public static final int MESSAGE_38 = 38;
	public static final int MESSAGE_39 = 39;
	public static final int MESSAGE_40 = 40;
	public static final int MESSAGE_41 = 41;
	public static final int MESSAGE_42 = 42;
	public static final int MESSAGE_43 = 43;
	public static final int MESSAGE_44 = 44;
	public static final int MESSAGE_45 = 45;
	public static final int MESSAGE_46 = 46;
	public static final int MESSAGE_47 = 47;
	public static final int MESSAGE_48 = 48;
	public static final int MESSAGE_49 = 49;
	public static final int MESSAGE_50 = 50;
	public static final int MESSAGE_51 = 51;
	public static final int MESSAGE_52 = 52;
	public static final int MESSAGE_53 = 53;
	public static final int MESSAGE_54 = 54;
	public static final int MESSAGE_55 = 55;
	public static final int MESSAGE_56 = 56;
	public static final int MESSAGE_57 = 57;
	public static final int MESSAGE_58 = 58;
	public static final int MESSAGE_59 = 59;
	public static final int MESSAGE_60 = 60;
	public static final int MESSAGE_61 = 61;
	public static final int MESSAGE_62 = 62;
	public static final int MESSAGE_63 = 63;
	public static final int MESSAGE_64 = 64;
	public static final int MESSAGE_65 = 65;
	public static final int MESSAGE_66 = 66;
	public static final int MESSAGE_67 = 67;
	public static final int MESSAGE_68 = 68;
	public static final int MESSAGE_69 = 69;
	public static final int MESSAGE_70 = 70;
	public static final int MESSAGE_71 = 71;
	public static final int MESSAGE_72 = 72;
	public static final int MESSAGE_73 = 73;
	public static final int MESSAGE_74 = 74;
	public static final int MESSAGE_75 = 75;
	public static final int MESSAGE_76 = 76;
	public static final int MESSAGE_77 = 77;
	public static final int MESSAGE_78 = 78;
	public static final int MESSAGE_79 = 79;
	public static final int MESSAGE_80 = 80;
	public static final int MESSAGE_81 = 81;
	public static final int MESSAGE_82 = 82;
	public static final int MESSAGE_83 = 83;
	public static final int MESSAGE_84 = 84;
	public static final int MESSAGE_85 = 85;
	public static final int MESSAGE_86 = 86;
	public static final int MESSAGE_87 = 87;
	public static final int MESSAGE_88 = 88;
	public static final int MESSAGE_89 = 89;
	public static final int MESSAGE_90 = 90;
	public static final int MESSAGE_91 = 91;
	public static final int MESSAGE_92 = 92;
	public static final int MESSAGE_93 = 93;
	public static final int MESSAGE_94 = 94;
	public static final int MESSAGE_95 = 95;
	public static final int MESSAGE_96 = 96;
	public static final int MESSAGE_97 = 97;
	public static final int MESSAGE_98 = 98;
	public static final int MESSAGE_99 = 99;
	public static final int MESSAGE_100 = 100;
	public static final int MESSAGE_101 = 101;
	public static final int MESSAGE_102 = 102;
	public static final int MESSAGE_103 = 103;
	public static final int MESSAGE_104 = 104;
	public static final int MESSAGE_105 = 105;
	public static final int MESSAGE_106 = 106;
	public static final int MESSAGE_107 = 107;
	public static final int MESSAGE_108 = 108;
	public static final int MESSAGE_109 = 109;
	public static final int MESSAGE_110 = 110;
	public static final int MESSAGE_111 = 111;
	public static final int MESSAGE_112 = 112;
	public static final int MESSAGE_113 = 113;
	public static final int MESSAGE_114 = 114;
	public static final int MESSAGE_115 = 115;
	public static final int MESSAGE_116 = 116;
	public static final int MESSAGE_117 = 117;
	public static final int MESSAGE_118 = 118;
	public static final int MESSAGE_119 = 119;
	public static final int MESSAGE_120 = 120;
	public static final int MESSAGE_121 = 121;
	public static final int MESSAGE_122 = 122;
	public static final int MESSAGE_123 = 123;
	public static final int MESSAGE_124 = 124;
	public static final int MESSAGE_125 = 125;
	public static final int MESSAGE_126 = 126;
	public static final int MESSAGE_127 = 127;
	public static final int MESSAGE_128 = 128;
	public static final int MESSAGE_129 = 129;
	public static final int MESSAGE_130 = 130;
	public static final int MESSAGE_131 = 131;
	public static final int MESSAGE_132 = 132;
	public static final int MESSAGE_133 = 133;
	public static final int MESSAGE_134 = 134;
	public static final int MESSAGE_135 = 135;
	public static final int MESSAGE_136 = 136;
	public static final int MESSAGE_137 = 137;
	public static final int MESSAGE_138 = 138;
	public static final int MESSAGE_139 = 139;
	public static final int MESSAGE_140 = 140;
	public static final int MESSAGE_141 = 141;
	public static final int MESSAGE_142 = 142;
	public static final int MESSAGE_143 = 143;
	public static final int MESSAGE_144 = 144;
	public static final int MESSAGE_145 = 145;
	public static final int MESSAGE_146 = 146;
	public static final int MESSAGE_147 = 147;
	public static final int MESSAGE_148 = 148;
	public static final int MESSAGE_149 = 149;
	public static final int MESSAGE_150 = 150;
	public static final int MESSAGE_151 = 151;
	public static final int MESSAGE_152 = 152;
	public static final int MESSAGE_153 = 153;
	public static final int MESSAGE_154 = 154;
	public static final int MESSAGE_155 = 155;
	public static final int MESSAGE_156 = 156;
	public static final int MESSAGE_157 = 157;
	public static final int MESSAGE_158 = 158;
	public static final int MESSAGE_159 = 159;
	public static final int MESSAGE_160 = 160;
	public static final int MESSAGE_161 = 161;
	public static final int MESSAGE_162 = 162;
	public static final int MESSAGE_163 = 163;
	public static final int MESSAGE_164 = 164;
	public static final int MESSAGE_165 = 165;
	public static final int MESSAGE_166 = 166;
	public static final int MESSAGE_167 = 167;
	public static final int MESSAGE_168 = 168;
	public static final int MESSAGE_169 = 169;
	public static final int MESSAGE_170 = 170;
	public static final int MESSAGE_171 = 171;
	public static final int MESSAGE_172 = 172;
	public static final int MESSAGE_173 = 173;
	public static final int MESSAGE_174 = 174;
	public static final int MESSAGE_175 = 175;
	public static final int MESSAGE_176 = 176;
	public static final int MESSAGE_177 = 177;
	public static final int MESSAGE_178 = 178;
	public static final int MESSAGE_179 = 179;
	public static final int MESSAGE_180 = 180;
	public static final int MESSAGE_181 = 181;
	public static final int MESSAGE_182 = 182;
	public static final int MESSAGE_183 = 183;
	public static final int MESSAGE_184 = 184;
	public static final int MESSAGE_185 = 185;
	public static final int MESSAGE_186 = 186;
	public static final int MESSAGE_187 = 187;
	public static final int MESSAGE_188 = 188;
	public static final int MESSAGE_189 = 189;
	public static final int MESSAGE_190 = 190;
	public static final int MESSAGE_191 = 191;
	public static final int MESSAGE_192 = 192;
	public static final int MESSAGE_193 = 193;
	public static final int MESSAGE_194 = 194;
	public static final int MESSAGE_195 = 195;
	public static final int MESSAGE_196 = 196;
	public static final int MESSAGE_197 = 197;
	public static final int MESSAGE_198 = 198;
	public static final int MESSAGE_199 = 199;
	public static final int MESSAGE_200 = 200;
	public static final int MESSAGE_201 = 201;
	public static final int MESSAGE_202 = 202;
	public static final int MESSAGE_203 = 203;
	public static final int MESSAGE_204 = 204;
	public static final int MESSAGE_205 = 205;
	public static final int MESSAGE_206 = 206;
	public static final int MESSAGE_207 = 207;
	public static final int MESSAGE_208 = 208;
	public static final int MESSAGE_209 = 209;
	public static final int MESSAGE_210 = 210;
	public static final int MESSAGE_211 = 211;
	public static final int MESSAGE_212 = 212;
	public static final int MESSAGE_213 = 213;
	public static final int MESSAGE_214 = 214;
	public static final int MESSAGE_215 = 215;
	public static final int MESSAGE_216 = 216;
	public static final int MESSAGE_217 = 217;
	public static final int MESSAGE_218 = 218;
	public static final int MESSAGE_219 = 219;
	public static final int MESSAGE_220 = 220;
	public static final int MESSAGE_221 = 221;
	public static final int MESSAGE_222 = 222;
	public static final int MESSAGE_223 = 223;
	public static final int MESSAGE_224 = 224;
	public static final int MESSAGE_225 = 225;
	public static final int MESSAGE_226 = 226;
	public static final int MESSAGE_227 = 227;
	public static final int MESSAGE_228 = 228;
	public static final int MESSAGE_229 = 229;
	public static final int MESSAGE_230 = 230;
	public static final int MESSAGE_231 = 231;
	public static final int MESSAGE_232 = 232;
	public static final int MESSAGE_233 = 233;
	public static final int MESSAGE_234 = 234;
	public static final int MESSAGE_235 = 235;
	public static final int MESSAGE_236 = 236;
	public static final int MESSAGE_237 = 237;
	public static final int MESSAGE_238 = 238;
	public static final int MESSAGE_239 = 239;
	public static final int MESSAGE_240 = 240;
	public static final int MESSAGE_241 = 241;

	/**
	 * These are the values isRightToLeft returns. The direction comes from the header line of the
	 * loaded file.
	 */
	public static final int LANG_LTR = 0;
	public static final int LANG_RTL = 1;

	/** Size of the message array */
	private static final int MESSAGE_COUNT = 242;

	/** Array for storing loaded messages */
	public static String[] messages;

	/** Selected language code */
	private static String language;

	/** Does chosen language use right-to-left writing? */
	private static int rightToLeft = LANG_LTR;

	/** Base path of the language message files */
	private static final String MESSAGES_PATH = "/lang/messages";

	/**
	 * @param messageIndex
	 *            The ID of the loaded message
	 * @return The loaded message for the passed messageIndex parameter
	 */
	public static String getMessage(int messageIndex) {
		// Loading never fills index 0, so index 0 returns null. An index outside the array, or a
		// call before init, throws.
		return messages[messageIndex];
	}

	/**
	 * Initializes new array for messages and fills the array with messages from
	 * the "messages-CODE.txt" file, falling back to the language prefix and
	 * then to the default file.
	 *
	 * @param lang
	 *            Language code; may be null, which causes message loading using
	 *            the current language code
	 */
	public static void init(String lang) {
		// A fresh array is made on every call. A file that fails partway can leave entries behind,
		// but any later successful load overwrites indices 1 through 241.
		messages = new String[MESSAGE_COUNT];
		// With null the stored language is reused, so init(null) needs an earlier call with a real
		// code.
		if (null == lang) {
			lang = language;
		} else {
			// The code is stored in lower case, so "pt-BR" looks for "/lang/messages-pt-br.txt".
			language = lang.toLowerCase();
		}

		// load the messages file: MESSAGES_PATH-language.txt
		try {
			StringBuffer buffer = new StringBuffer(MESSAGES_PATH);
			buffer.append('-');
			buffer.append(language);
			buffer.append(".txt");

			loadMessages(buffer.toString());
			// Success skips both fallbacks. A missing or short file raises IOException and falls
			// through to the next attempt.
			return;
		} catch (IOException e) {

		}

		// if the specific language couldn't be loaded, try the general prefix of the same language

		try {
			// For example, "pt-br" retries with "/lang/messages-pt.txt", while the language field
			// keeps "pt-br".
			String languagePrefix = getLanguagePrefix();

			// A code without a dash goes straight to the default file.
			if (null != languagePrefix) {

				StringBuffer buffer = new StringBuffer(MESSAGES_PATH);
				buffer.append('-');
				buffer.append(languagePrefix);
				buffer.append(".txt");

				loadMessages(buffer.toString());
				return;
			}
		} catch (IOException e) {

		}

		// load default language en-us
		try {
			// This is set before loading so that getLanguage and getLanguagePrefix report the file
			// actually used; here the prefix is "en".
			language = "en-us";
			loadMessages(MESSAGES_PATH + ".txt");
		} catch (IOException e) {
			// Without the default file there is no text at all, so this failure is raised as an
			// unchecked GameError.
			throw new GameError(e.toString());
		}
	}

	/**
	 * @return The current language code
	 */
	public static String getLanguage() {
		return language;
	}
	
	/**
	 * Gets the current language's prefix.
	 *
	 * For instance, if the current language is pt-br, this method will return "pt".
	 *
	 * @return The prefix part of the current language, or null if the current
	 * language does not specify one
	 */
	public static String getLanguagePrefix() {
		String prefix = null;

		// This needs language set by init and throws on null. Only the first dash counts, so
		// "zh-hant-tw" gives "zh".
		int dashIndex = language.indexOf('-');

		if (-1 != dashIndex) {
			prefix = language.substring(0, dashIndex);
		}

		return prefix;
	}
	
	/**
	 *
	 * @return LANG_RTL if the current language uses right-to-left writing,
	 * LANG_LTR otherwise
	 */
	public static int isRightToLeft() {
		// This returns an int flag, not a boolean, so compare it with LANG_RTL.
		return rightToLeft;
	}

	/**
	 * Loads game messages from the given file.
	 *
	 * @param messageFilePath
	 * @throws IOException if the requested file does not exist, there is a
	 * problem reading the file or messages are missing
	 */
	private static void loadMessages(String messageFilePath) throws IOException {
		// The App class is looked up once and cached. Paths are resolved through it, and the
		// leading '/' makes them absolute.
		InputStreamReader reader = ResourceReader.openReader((appClass == null ? (appClass = classForName("App")) : appClass), messageFilePath);

		if (reader == null)
			throw new IOException("Failed to read from file: " + messageFilePath);

		StringBuffer buffer = new StringBuffer();

		// Messages are stored from index 1, matching MESSAGE_1 == 1.
		int i = 1;

		try {
			// the first character of the file denotes the read direction: 'R' or 'r' means right-to-left, otherwise left-to-right

			if (ResourceReader.readLine(reader, buffer) > 0) {

				// Only the first character matters. An empty header line leaves rightToLeft at the
				// value from the previous load.
				rightToLeft = buffer.charAt(0) == 'R' || buffer.charAt(0) == 'r' ? LANG_RTL : LANG_LTR;

			}

			// read and store messages in the string array -- escaped lines
			while (i < MESSAGE_COUNT && ResourceReader.readEscapedLine(reader, buffer) > 0) {
				// Reading stops at end of stream or at the first empty line, so a blank line
				// inside the file makes every later message count as missing.
				messages[i++] = buffer.toString();
			}
		} finally {
			reader.close();

			// This check sits in finally, so it also runs when reading threw, and its exception
			// then replaces that one. With 230 messages read, i is 231 and the text reports 11
			// missing.
			if (i < MESSAGE_COUNT)
				throw new IOException("File " + messageFilePath + " is corrupted: " + String.valueOf(MESSAGE_COUNT - i) + " missing message(s)!");
		}
	}
	static Class appClass;
	/**
	 * Turns the checked ClassNotFoundException into an error, so callers need no handler.
	 */
	static Class classForName(String cls) {
		try {
			return Class.forName(cls);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
