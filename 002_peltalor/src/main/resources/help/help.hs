<?xml version="1.0" encoding="UTF-8"?>
<!-- Default help set (util.help.HelpSets.defaultHelpSet): a placeholder without topics. -->
<helpset version="1.0">
  <title>Help</title>
</helpset>
