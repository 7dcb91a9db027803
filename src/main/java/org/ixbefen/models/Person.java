package org.ixbefen.models;

import java.util.Date;

/**
 * Profile record. Every field starts null except gender, which defaults to GENDER_UNDISCLOSED.
 * Setters store the passed arrays themselves, so later changes by the caller show through.
 */
public class Person extends Model {

  public static final String GENDER_FEMALE = "female";
  public static final String GENDER_MALE = "male";
  public static final String GENDER_UNDISCLOSED = "undisclosed";

  public static final String NETWORK_PRESENCE_XA = "XA";
  public static final String NETWORK_PRESENCE_AWAY = "AWAY";
  public static final String NETWORK_PRESENCE_CHAT = "CHAT";
  public static final String NETWORK_PRESENCE_DND = "DND";
  public static final String NETWORK_PRESENCE_ONLINE = "ONLINE";
  /**
   * The offline value carries a leading underscore, unlike the other presence constants.
   */
  public static final String NETWORK_PRESENCE_OFFLINE = "_OFFLINE";
  
  private Account[] accounts;
  private Address[] addresses;
  private Name[] alternateNames;
  private AppData[] appData;
  private Name name;
  private Date birthdate;
  private Date lastUpdated;
  private Date lastActivity;
  private DateUTCOffset utcOffset;
  private Name nickname;
  private Name preferredName;
  private Organization[] organizations;
  /**
   * Until setGender is called, getGender returns "undisclosed" rather than null.
   */
  private String gender = GENDER_UNDISCLOSED;
  private String aboutMe;
  private String displayName;
  private String location;
  private String photoUrl;
  private String profileSong;
  private String profileUrl;
  private String profileVideo;
  private String religion;
  private String relationshipStatus;
  private String[] badges;
  private String[] emails;
  private String[] hobbies;
  private String[] interests;
  private String[] languages;
  private String preferredLanguage;
  private String[] tags;
  private String[] urls;
  private boolean connected;

  
  /**
   * 设置是否已连接
   * 
   * @param connected
   */
  public void setConnected(boolean connected) {
    this.connected = connected;
  }

  
  /**
   * 设置utc偏移
   * 
   * @param utcOffset
   */
  public void setUtcOffset(DateUTCOffset utcOffset) {
    this.utcOffset = utcOffset;
  }

  
  /**
   * 设置首选名字
   *
   * @param preferredName
   */
  public void setPreferredName(Name preferredName) {
    this.preferredName = preferredName;
  }

  /**
   * 设置账户信息
   * 
   * @param accounts
   */
  public void setAccounts(Account[] accounts) {
    this.accounts = accounts;
  }
  
  /**
   * 设置地址信息
   * 
   * @param address
   */
  public void setAddresses(Address[] address) {
    this.addresses = address;
  }
  
  /**
   * 设置应用信息
   * 
   * @param appData
   */
  public void setAppData(AppData[] appData) {
    this.appData = appData;
  }
  
  /**
   * 设置备用名字
   * 
   * @param alternateNames
   */
  public void setAlternateNames(Name[] alternateNames) {
    this.alternateNames = alternateNames;
  }
  
  /**
   * 设置组织信息
   * 
   * @param organizations
   */
  public void setOrganizations(Organization[] organizations) {
    this.organizations = organizations;
  }
  
  /**
   * 设置最后活动时间
   * 
   * @param lastActivity
   */
  public void setLastActivity(Date lastActivity) {
    this.lastActivity = lastActivity;
  }
  
  /**
   * 设置姓名
   * 
   * @param name
   */
  public void setName(Name name) {
    this.name = name;
  }
  
  /**
   * 获取标签
   * 
   * @return 标签
   */
  public String[] getTags() {
    return tags;
  }
  
  /**
   * 获取徽章
   * 
   * @return 徽章
   */
  public String[] getBadges() {
    return badges;
  }
  
  /**
   * 设置生日
   * 
   * @param birthdate
   */
  public void setBirthdate(Date birthdate) {
    this.birthdate = birthdate;
  }

  /**
   * 设置昵称
   * 
   * @param name
   */
  public void setNickname(Name name) {
    this.nickname = name;
  }
  
  /**
   * 设置显示名字
   * 
   * @param displayName
   */
  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }
  
  /**
   * 设置性别
   * 
   * @param gender
   */
  public void setGender(String gender) {
    this.gender = gender;
  }
  
  /**
   * 设置图片地址
   * 
   * @param photoUrl
   */
  public void setPhotoUrl(String photoUrl) {
    this.photoUrl = photoUrl;
  }
  
  /**
   * 设置用户profile地址
   *
   * @param profileUrl
   */
  public void setProfileUrl(String profileUrl) {
    this.profileUrl = profileUrl;
  }
  
  /**
   * 设置喜欢的歌曲
   * 
   * @param profileSong
   */
  public void setProfileSong(String profileSong) {
    this.profileSong = profileSong;
  }
  
  /**
   * 设置地理位置
   * 
   * @param location
   */
  public void setLocation(String location) {
    this.location = location;
  }
  
  /**
   * 设置关于用户的描述
   * 
   * @param aboutMe
   */
  public void setAboutMe(String aboutMe) {
    this.aboutMe = aboutMe;
  }
  
  /**
   * 设置用户信仰
   * 
   * @param religion
   */
  public void setReligion(String religion) {
    this.religion = religion;
  }
  
  /**
   * 设置关系状态信息
   * 
   * @param relationshipStatus
   */
  public void setRelationshipStatus(String relationshipStatus) {
    this.relationshipStatus = relationshipStatus;
  }
  
  /**
   * 设置首选语言
   * 
   * @param preferredLanguage
   */
  public void setPreferredLanguage(String preferredLanguage) {
    this.preferredLanguage = preferredLanguage;
  }
  
  /**
   * 设置profile视频
   * 
   * @param profileVideo
   */
  public void setProfileVideo(String profileVideo) {
    this.profileVideo = profileVideo;
  }
  
  /**
   * 设置profile数据最后一次更新时间
   * 
   * @param lastUpdated
   */
  public void setLastUpdated(Date lastUpdated) {
    this.lastUpdated = lastUpdated;
  }
  
  /**
   * 设置徽章信息
   * 
   * @param badges
   */
  public void setBadges(String[] badges) {
    this.badges = badges;
  }
  
  /**
   * 设置用户email地址
   * 
   * @param emails
   */
  public void setEmails(String[] emails) {
    this.emails = emails;
  }
  
  /**
   * 设置相关用户url地址
   * 
   * @param urls
   */
  public void setUrls(String[] urls) {
    this.urls = urls;
  }

  /**
   * 设置标签信息
   * 
   * @param tags
   */
  public void setTags(String[] tags) {
    this.tags = tags;
  }

  /**
   * 返回用户名字 
   *
   * @return 显示名字
   */
  public String getDisplayName() {
    return displayName;
  }

  /**
   * 返回用户地理位置信息
   *
   * @return 地理位置信息
   */
  public String getLocation() {
    return location;
  }

  /**
   * 设置用户兴趣描述
   *
   * @param interests
   */
  public void setInterests(String[] interests) {
    this.interests = interests;
  }

  /**
   * 设置用户掌握的语言
   *
   * @param languages
   */
  public void setLanguages(String[] languages) {
    this.languages = languages;
  }

  /**
   * 返回是否已连接
   *
   * @return 是否已连接
   */
  public boolean isConnected() {
    return connected;
  }

  /**
   * 设置用户爱好信息
   *
   * @param hobbies
   */
  public void setHobbies(String[] hobbies) {
    this.hobbies = hobbies;
  }
  
  /**
   * 获取用户关联url
   *
   * @return 关联url
   */
  public String getProfileUrl() {
    return profileUrl;
  }
  
  /**
   * 获取用户账户信息 
   *
   * @return 账户信息
   */
  public Account[] getAccounts() {
    return accounts;
  }

  /**
   * 获取用户地址信息
   *
   * @return 地址信息
   */
  public Address[] getAddresses() {
    return addresses;
  }

  /**
   * 获取可供选择的用户名 
   *
   * @return 可供选择的用户名 
   */
  public Name[] getAlternateNames() {
    return alternateNames;
  }

  /**
   * 获取应用程序数据信息
   *
   * @return 应用程序数据信息
   */
  public AppData[] getAppData() {
    return appData;
  }

  /**
   * 获取用户喜欢的歌曲信息
   *
   * @return 喜欢的歌曲信息
   */
  public String getProfileSong() {
    return profileSong;
  }

  /**
   * 获取用户相关url信息
   *
   * @return 用户相关url信息
   */
  public String[] getUrls() {
    return urls;
  }

  /**
   * 获取用户自己的首选名字
   *
   * @return 用户自己的首选名字
   */
  public Name getPreferredName() {
    return preferredName;
  }

  /**
   * 返回用户的真实名字  
   *
   * @return name
   */
  public Name getName() {
    return name;
  }

  /**
   * 返回关于用户的简明描述
   *
   * @return About me
   */
  public String getAboutMe() {
    return aboutMe;
  }

  /**
   * 返回组织信息
   *
   * @return 组织信息
   */
  public Organization[] getOrganizations() {
    return organizations;
  }

  /**
   * 返回用户昵称
   *
   * @return 用户昵称
   */
  public Name getNickname() {
    return nickname;
  }

  /**
   * 返回用户信仰信息
   *
   * @return 信仰信息
   */
  public String getReligion() {
    return religion;
  }

  /**
   * 返回用户关系状态
   *
   * @return 关系状态
   */
  public String getRelationshipStatus() {
    return relationshipStatus;
  }

  /**
   * 返回用户生日
   *
   * @return 生日
   */
  public Date getBirthdate() {
    return birthdate;
  }

  /**
   * 返回用户兴趣信息
   *
   * @return 兴趣信息
   */
  public String[] getInterests() {
    return interests;
  }

  /**
   * 返回用户首选语言
   *
   * @return 首选语言
   */
  public String getPreferredLanguage() {
    return preferredLanguage;
  }

  /**
   * 返回用户掌握的语言列表
   *
   * @return 语言列表
   */
  public String[] getLanguages() {
    return languages;
  }

  /**
   * 返回用户的profile视频地址
   *
   * @return profile视频地址
   */
  public String getProfileVideo() {
    return profileVideo;
  }

  /**
   * 返回最后更新日期
   *
   * @return 最后更新日期
   */
  public Date getLastUpdated() {
    return lastUpdated;
  }

 
  /**
   * 返回用户爱好列表
   *
   * @return 爱好列表
   */
  public String[] getHobbies() {
    return hobbies;
  }

  /**
   * 返回用户的UTC偏移
   *
   * @return utc偏移
   */
  public DateUTCOffset getUtcOffset() {
    return utcOffset;
  }

  /**
   * 返回用户性别
   *
   * @return 性别
   */
  public String getGender() {
    return gender;
  }

  /**
   * 返回用户最新访问信息
   *
   * @return 用户最新访问信息
   */
  public Date getLastActivity() {
    return lastActivity;
  }

  /**
   * 返回用户email地址
   *
   * @return email地址
   */
  public String[] getEmails() {
    return emails;
  }

  /**
   * 获取用户头像
   *
   * @return 头像url
   */
  public String getPhotoUrl() {
    return photoUrl;
  }
}
