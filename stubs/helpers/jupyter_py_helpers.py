# Stands in for the host's Python helpers module: the frame update policy that the plug-in sets.
update_policy = None
