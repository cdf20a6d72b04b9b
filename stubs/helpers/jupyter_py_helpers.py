# Stands in for the host's Python helpers module.
update_policy = None
