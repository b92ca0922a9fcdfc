package org.galvivo.generated.shared;

public final class R {
  
  private R() {}
  
  public static final class drawable {
    
    private drawable() {}
    
    public static final int notify = 2131231282;
    
  }
    
  public static final class xml {
    
    private xml() {}
    
    public static final int hive_network_security_config = 2132082692;
    public static final int hive_backup_rules = 2132082691;
    
  }

}
