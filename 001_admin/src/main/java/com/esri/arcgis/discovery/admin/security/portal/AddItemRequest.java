/*
 * Mutable holder for the fields of an item to add: URL, title, type, tags, description, keywords
 * and extent. Most setters return this, so calls can be chained, for example new
 * AddItemRequest().setTitle(t).setType(k).
 */
package com.esri.arcgis.discovery.admin.security.portal;

public class AddItemRequest
{
  /**
   * Every field starts null, and each getter returns null until its setter runs; values are stored
   * without checks.
   */
  private String url = null;
  private String title = null;
  private String type = null;
  private String tags = null;
  private String description = null;
  private String keywords = null;
  private String extent = null;

  public AddItemRequest()
  {
  }

  public String getKeywords()
  {
    return keywords;
  }

  /**
   * Unlike the other setters this returns nothing, so it cannot appear in the middle of a chain.
   */
  public void setKeywords(String keywords)
  {
    this.keywords = keywords;
  }

  public String getURL()
  {
    return url;
  }

  public String getDescription()
  {
    return description;
  }

  public AddItemRequest setDescription(String description)
  {
    this.description = description;

    return this;
  }

  public AddItemRequest setURL(String url)
  {
    this.url = url;

    return this;
  }

  public String getTitle()
  {
    return title;
  }

  public AddItemRequest setTitle(String title)
  {
    this.title = title;

    return this;
  }

  public String getType()
  {
    return type;
  }

  public AddItemRequest setType(String type)
  {
    this.type = type;

    return this;
  }

  public String getTags()
  {
    return tags;
  }

  public AddItemRequest setTags(String tags)
  {
    this.tags = tags;

    return this;
  }

  public String getExtent()
  {
    return extent;
  }

  public AddItemRequest setExtent(String extent)
  {
    this.extent = extent;

    return this;
  }
}
